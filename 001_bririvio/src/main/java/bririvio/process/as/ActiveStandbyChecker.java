/*
 * Polls the peer server for its active/standby status and switches the local ActiveStandbyManager
 * to match. doPreparation builds a YPacket client for the peer's address. Each doNormal cycle
 * sleeps mCheckPeriod, connects anew and sends REQ_CHK_MASTER carrying this process's name, then
 * reads STATUS from the RES_CHK_MASTER reply; any failure yields a FAIL_ or INVALID_ string
 * instead. workByMaster or workBySlave then acts on that result according to the configured mode.
 * ActiveStandbyListener is the peer's side of this exchange.
 */
package bririvio.process.as;

import java.util.HashMap;
import java.util.Map;

import bririvio.logx.Log;
import bririvio.logx.LogPool;
import bririvio.net.packet.YPacket;
import bririvio.process.ProcessMain;
import bririvio.template.Statex;
import bririvio.util.Util;

public class ActiveStandbyChecker extends Statex implements Runnable {

    ProcessMain 						mMainThread = null;

    /**
     * Milliseconds slept before each poll; setCheckPeriod replaces it.
     */
    int									mCheckPeriod = 5000; // 5 sec


    ActiveStandbyManager 				mActiveStandbyManager = null;

    Log 								mLog = null;
    YPacket<String> 					mNet = null;
    /**
     * Held in milliseconds: the constructor turns a fail_over_time_seconds of 30 into 30000, so
     * this default is always overwritten.
     */
    long								mFailOverTime = 30000;
    /**
     * Time of the last poll in which the peer answered ACTIVE or STANDBY, set only in workBySlave.
     * Because it starts at 0, a standby slave that has never reached the peer turns active on its
     * first failed poll.
     */
    long								mTheOtherLastActiveTime = 0;

    String								mCheckIP = ""				;
    int									mCheckPort = 0				;
    String								mActiveStandbyMode = ""			;
    int		mTryCount = 0;

    public ActiveStandbyChecker( 	ProcessMain 	main_thread
    							,	ActiveStandbyManager 		as_mgr
    							,	String				check_ip
    							,	int					check_port
    							,	int 				fail_over_time_seconds
    							,	String				active_standby_mode
    							)
    {
    	mMainThread = main_thread ;
    	mActiveStandbyManager = as_mgr;
    	mFailOverTime = fail_over_time_seconds * 1000 ;
    	mCheckIP = check_ip ;
    	mCheckPort = check_port ;
    	mActiveStandbyMode = active_standby_mode ;

        setName( this.getClass().getSimpleName() );

        setLookUpState( mMainThread, NORMAL, REQUEST_STOP );
        setStatus( PREPARATION );

        mLog = LogPool.getLogger ( getName() );

        mLog.info( this.getClass().getSimpleName() + " starts" );

    }

    /**
     * Statex의 doPreparation 함수는 반드시 구현한다.
     */
    public void doPreparation() {

        // Only the client object is made here; the socket is opened afresh on each poll in
        // getTheOtherServerStatus.
        mNet = new YPacket<String>(mCheckIP, mCheckPort);

        mLog.info ( "activestandby.mode=[{}]", mActiveStandbyMode );
        mLog.info ( "activestandby.theother.ip=[{}]", mCheckIP );
        mLog.info ( "activestandby.theother.port=[{}]", "" + mCheckPort );
        mLog.info ( "activestandby.failovertime.seconds=[{}]", "" + mFailOverTime );

        Util.sleep( 3000 );
        setStatus( NORMAL );
    }


    public void run() {
        startStatex();
    }

    /**
     * Statex의 doNormal 함수는 반드시 구현한다.
     */
    public void doNormal() {

        Util.sleep( mCheckPeriod ) ;

        String status = getTheOtherServerStatus () ;

        mLog.info( "my mode is {}, my status is {}, the other status is {}", mActiveStandbyMode, mActiveStandbyManager.getStatus() , status );

        // Closing after every poll means no connection is held between cycles.
        mNet.close();

        // The mode match is case-sensitive, and any value other than MASTER or SLAVE stops the
        // checker.
        if ( "MASTER".equals( mActiveStandbyMode ) ) {
        	workByMaster ( status );
        }
        else
        if ( "SLAVE".equals( mActiveStandbyMode ) ) {
        	workBySlave ( status );
        }
        else {
        	mLog.error ( "active-standby mode must be whether MASTER or SLAVE" );
        	setStatus( REQUEST_STOP );
        }

        return;
    }

    String getTheOtherServerStatus () {

    	// Discards any socket left over from the previous cycle before reconnecting.
    	mNet.close();

    	if ( false == mNet.makeSocket() ) {
			mLog.warn( "can't connect to the other=[{}]. err=[{}]", mNet.getHostIP(), mNet.getErrMsg () );
			return "FAIL_TO_CONNECT";
    	}

    	Map<String, String> element = new HashMap<String, String>();
    	element.put( "PROCESS_ID", mMainThread.getName() );

       	mLog.info( "{} {} {}", "REQ_CHK_MASTER", mNet.getHostIP(), element );

    	int n_res = mNet.Send( "REQ_CHK_MASTER", element );

    	if( n_res < 0 )
    	{
			mLog.warn( "can't send err=[{}]", mNet.getHostIP(), mNet.getErrMsg () );
			return "FAIL_TO_SEND";
    	}

    	String s_res = mNet.waitMessage();

    	Map<String, String> rcv_element = mNet.getElements();

    	mLog.info( "{} {} {}", "REQ_CHK_MASTER", s_res, mNet.getHostIP(), rcv_element );

    	// None of the failure strings returned from here equals ACTIVE or STANDBY, so both work
    	// methods treat every failure as the peer being down.
    	if ( ! "RES_CHK_MASTER".equals( s_res ) ) {
			mLog.warn( "invalid msgtype=[{}] err=[{}]", s_res, mNet.getErrMsg () );
			return "INVALID_MSGTYPE";
    	}

    	String status = rcv_element.get( "STATUS" );

    	if ( null == status ) {
			mLog.warn( "invalid msgtype=[{}] err=[{}]", s_res, mNet.getErrMsg () );
			return "INVALID_STATUS";
    	}

		return status;
    }

    /**
     * Statex의 doRequestStop함수는 반드시 구현한다.
     */
    public void doRequestStop() {

        mLog.info( this.getClass().getSimpleName() + " is stop" );
    }

    public void setCheckPeriod ( int time_millis ) {
    	mCheckPeriod = time_millis ;
    }

    /**
     * Any peer status other than ACTIVE, including STANDBY and the failure strings, makes the
     * master take ACTIVE unless it already has it. When the peer reports ACTIVE, the master's own
     * status is left as it is. The method always returns 0.
     */
    public int workByMaster ( String status ) {

    	/*
    	 * the other is ACTIVE also
    	 */
    	if ( ActiveStandbyManager.ACTIVE.equals( status  ) ) {
			return 0;
    	}

    	/*
    	 * mine is ACTIVE already
    	 */
    	if ( ActiveStandbyManager.ACTIVE.equals( mActiveStandbyManager.getStatus()  ) ) {
			return 0;
    	}

    	/*
    	 * the other is not ACTIVE and mine is not ACTIVE
    	 */
    	mActiveStandbyManager.changeStatusToActive();

    	return 0;
    }

    /**
     * A reachable peer always wins: the slave steps down from ACTIVE and refreshes
     * mTheOtherLastActiveTime. Otherwise a standby slave waits out mFailOverTime before taking
     * ACTIVE. The method always returns 0.
     */
    public int workBySlave ( String status ) {

    	/*
    	 * the other is ACTIVE or STANDBY
    	 */
    	if ( ActiveStandbyManager.ACTIVE.equals( status  ) || ActiveStandbyManager.STANDBY.equals( status  ) ) {

	    	if ( ActiveStandbyManager.ACTIVE.equals( mActiveStandbyManager.getStatus()  ) ) {
		    	mActiveStandbyManager.changeStatusToStandby();
	    	}
	    	mTheOtherLastActiveTime = System.currentTimeMillis();

			return 0;
    	}

    	/*
    	 * the other is nothing
    	 * if my status is STANDBY and it tries more than fail-over-time set. change mine to ACTIVE
    	 */
    	if ( ActiveStandbyManager.STANDBY.equals( mActiveStandbyManager.getStatus()  ) ) {

    		// Example with a 30000 ms fail-over time and a 5 s period: if the peer last answered
    		// at T, the poll near T+30 s does not pass this strict test, and the poll near T+35 s
    		// switches the slave to ACTIVE.
    		if ( System.currentTimeMillis() - mTheOtherLastActiveTime > mFailOverTime ) {
    	    	mActiveStandbyManager.changeStatusToActive();
    		}
    	}

		return 0;
    }

}
