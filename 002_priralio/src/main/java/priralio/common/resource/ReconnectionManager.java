/*
 * Holds a table from connection status names to reconnect delays in milliseconds and answers the
 * delay for the status last set. load fills the table from a file, a classpath resource or
 * built-in defaults, and setReconnectionStatus records the current status. getConnectionTime
 * parses that status's delay, falling back to the S_ETC entry and then to ten minutes.
 */
package priralio.common.resource;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.XmlFileReader;

import bririvio.log.Logx;
import bririvio.template.InnerMsg;
import bririvio.util.Util;

public class ReconnectionManager extends InnerMsg {

  /**
   * Maps a status name to its delay in ms, stored as text and parsed on each getConnectionTime
   * call.
   */
  Hashtable<String, String> mHt = new Hashtable<String, String>();
  public Logx mLogger = Log.getLogx("sys");
  /**
   * Starts at S_INIT, which the defaults map to 5000 ms.
   */
  public String mCurrentStatus = "S_INIT";

  public ReconnectionManager() {
  }
  
  /**
   * Returns 0 for any successful source and -1 on an exception, whose message is kept through
   * setErrMsg. The file and resource tables replace mHt, while the defaults are added to the
   * existing table.
   */
  public int load(String xml_file, String moduleType) {

    try {
      File thisXmlFile = new File(xml_file);
      String thisXmlRepository = "/priralio/repository/"+moduleType+"/reconnect-time-"+moduleType+".xml";

      InputStream xml_is  = this.getClass().getResourceAsStream(thisXmlRepository);

      // Source order is the readable file path first, then the classpath resource under
      // /priralio/repository/<moduleType>/, then built-in defaults.
      if (thisXmlFile.canRead()) {
          
        mHt = XmlFileReader.getHashTableFromFile
          (xml_file, XmlFileReader.TYPE.RECONNECTION_TIME);
        return 0;
      }
     
      if (xml_is != null) {
        mHt = XmlFileReader.getHashTableFromInputStream (xml_is, XmlFileReader.TYPE.RECONNECTION_TIME);
        return 0;
      }
      
      mLogger.info("Load default reconnection time values.");
      mHt.put("S_INIT", "5000");
      mHt.put("E_SOCKET_REQUEST_FAIL", "600000");
      mHt.put("E_SOCKET_RESPONSE_FAIL", "600000");
      mHt.put("E_SOCKET_MAKE_FAIL", "600000");
      mHt.put("E_SOCKET_BIND_FAIL", "600000");
      mHt.put("E_AUTH_FAIL" , "300000");
      mHt.put("E_DB_CONNECTION_FAIL", "300000");
      mHt.put("E_DB_PREPARED_STATEMENTS_FAIL", "300000");
      mHt.put("E_DB_CALLABLE_STATEMENTS_FAIL", "300000");
      mHt.put("E_MULTIPLE_CONNECTION_ERROR", "300000");

      mHt.put("S_ETC", "5000");

      return 0;
    } catch (Exception e) {
      e.printStackTrace();
      setErrMsg(e.getMessage());
      return -1;
    } 
  }

  /**
   * @param status "S_INIT" 
   *        "E_SOCKET_REQUEST_FAIL"
   *        "E_SOCKET_RESPONSE_FAIL"
   *        "E_SOCKET_MAKE_FAIL"
   *        "E_SOCKET_BIND_FAIL"
   *        "E_AUTH_FAIL"
   *        "S_ETC"
   *        "E_DB_CONNECTION_FAIL"
   *        "E_DB_PREPARED_STATEMENTS_FAIL"
   *        "E_DB_CALLABLE_STATEMENTS_FAIL"
   *        "E_MULTIPLE_CONNECTION_ERROR"
   */
  public void setReconnectionStatus(String status) {
      mCurrentStatus=status;
  }

  public int getConnectionTime() {
    try {
      int connectionTime = 0;

      // A status with no entry makes Integer.valueOf(null) throw NumberFormatException, as does a
      // non-numeric value, and both cases land in the fallback; with the defaults loaded, an
      // unknown status yields the S_ETC value of 5000.
      connectionTime = Integer.valueOf(mHt.get(mCurrentStatus));
      return connectionTime;
    } catch (Exception e) {
      int etcTime = 1000*60*10; //default value time 600000 //10분

      //Reconnection Code is not defined in xml file.
      //Put reconnection time with "S_ETC" field.
      String etcValue = mHt.get("S_ETC");
      if (etcValue != null) {
        etcTime = Integer.valueOf(etcValue);
      }

      return etcTime;
    }
  }

  public static void main(String [] args) {

    String config_file = Util.parseArguments(args).get("config");
    String home_dir = Util.parseArguments(args).get("home");
    String process_id = Util.parseArguments(args).get("process_id");


    // Needs either -config or -home, plus -process_id; -home takes priority when both are given.
    if( (config_file == null && home_dir == null) || process_id==null) {
      Util.llog("Usage : java " + ReconnectionManager.class.getName() +
        " -config:config_file or -home:home_dir" + " -process_id:pname");
      return;
    }

    if (home_dir != null) {
        ConfigInfo.setHomeDir(home_dir);
    } else {
        ConfigInfo.setFile(config_file);
    }

    if (ConfigInfo.reload() == false) {
        Util.llog("classpath must have client's configuration directory");
        System.exit(0);
    }
    
    ReconnectionManager rm = new ReconnectionManager();

    rm.load("D:/priralio/priralio-uagent2/conf/mms/reconnect-time-mms.xml", "mms");
    // An undefined status exercises the S_ETC fallback in getConnectionTime.
    rm.setReconnectionStatus("nocode!!!!");

    Util.llog(rm.getConnectionTime());
  }
}
