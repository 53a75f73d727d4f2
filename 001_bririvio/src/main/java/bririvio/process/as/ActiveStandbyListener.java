/*
 * Answers the peer checker's status polls. A server socket on mListenPort accepts one connection
 * at a time and answers a REQ_CHK_MASTER request with a RES_CHK_MASTER reply carrying this
 * server's STATUS and process name, then closes the connection. doAbnormal rebuilds the server
 * socket and sets NORMAL. doNormal serves connections and falls back to ABNORMAL on any error
 * other than an accept timeout. mCheckPeriod serves as the rebind delay, the accept timeout and
 * the per-connection read timeout.
 */
package bririvio.process.as;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import bririvio.logx.Log;
import bririvio.logx.LogPool;
import bririvio.net.packet.YPacket;
import bririvio.process.ProcessMain;
import bririvio.template.Statex;
import bririvio.util.Next;
import bririvio.util.Util;

public class ActiveStandbyListener extends Statex implements Runnable {

	ProcessMain 	mMainThread	;
	Next			mNext		;
	Log 			mLog		;


	ServerSocket    mServerSocket           = null;

    HashMap<String,String> mParams 			;

    int					mListenPort			= 0;
    int					mCheckPeriod		= 5000;
    ActiveStandbyManager 			mActiveStandbyManager			;

	public ActiveStandbyListener(ProcessMain main_thread, ActiveStandbyManager as_mgr,  int listen_port) {

        mMainThread = main_thread;
        mActiveStandbyManager = as_mgr;

		mNext = null;
		mParams = new HashMap<String,String>();

        setLookUpState( mMainThread, NORMAL, REQUEST_STOP );
        setName(this.getClass().getSimpleName());
        // Starts as ABNORMAL because doAbnormal is where the port gets bound.
        setStatus( ABNORMAL );
        mLog = LogPool.getLogger ( getName() );

        mListenPort = listen_port;

		mLog.info( getName()+" starts" );
	}

	@Override
    public void doAbnormal() {
        try {

            if ( mServerSocket != null ) {
                mServerSocket.close();
            }

			// Waiting one period before every bind spaces out retries after a failure.
			Util.sleep( mCheckPeriod );

            mServerSocket = new ServerSocket();
            mServerSocket.setPerformancePreferences( 0, 1, 0 );
            mServerSocket.bind( new InetSocketAddress( mListenPort ) );

            // The timeout makes each doNormal call return within about one period even when no
            // peer connects.
            mServerSocket.setSoTimeout( mCheckPeriod );

            mLog.info( "active-standby listen port is open with=[{}]", "" + mListenPort );

            setStatus(NORMAL);
        }
        catch( Exception e )  {
            mLog.error( getName()+"initialize Error [{}]", e.toString() );
            // A failed bind stops the listener rather than retrying.
            setStatus(REQUEST_STOP);
        }
	}


    @Override
    public void doNormal() {

    	try {
    		Socket sc = mServerSocket.accept();

    		YPacket<String> net = new YPacket<String>(sc);
    		net.setSoTimeOut(mCheckPeriod);

    		work ( net ) ;

    		net.close() ;


	    } catch( SocketTimeoutException e ) {
			// timeout이므로 애러 아님.

		} catch( Exception e ) {
	        // Any other error returns to ABNORMAL, which closes and rebinds the server socket.
	        mLog.error(getName()+"Interface Connection Accept Error [IP : {}] [{}]" , e.toString() );
	        setStatus(ABNORMAL);
	    }
    }

    public void setCheckPeriod ( int time_millis ) {
    	mCheckPeriod = time_millis ;
    }


    void work( YPacket<String> net ) {

    	String s_res = net.waitMessage();

    	// A request of any other type gets no reply; doNormal simply closes the connection.
    	if ( ! ( "REQ_CHK_MASTER".equals( s_res ) ) ) {
			mLog.warn( "invalid type=[{}] msg=[{}]", s_res, net.getErrMsg () );
			return ;
    	}

		mLog.info( "{} {} {}", s_res, net.getHostIP(), net.getElements() );

		Map<String, String> element = new HashMap<String, String>();
    	element.put( "STATUS", mActiveStandbyManager.getStatus() );
    	element.put( "PROCESS_ID", mMainThread.getName() );

    	int n_res = net.Send( "RES_CHK_MASTER", element );

    	if( n_res < 0 )
    	{
			mLog.warn( "can't send. err=[{}]", net.getErrMsg () );
			return;
    	}

    	mLog.info( "{} {} {}", "RES_CHK_MASTER", net.getHostIP(), net.getElements() );

    	return ;
    }

	@Override
	public void run() {
		startStatex();
	}


    public void doRequestStop() {
        mLog.info( this.getClass().getSimpleName() + " is stop" );
    }


}
