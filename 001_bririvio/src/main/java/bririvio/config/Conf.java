package bririvio.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import bririvio.template.InnerMsg;
import bririvio.util.Util;

/**
 * 환경설정 config file을 읽어들임.
 */
public class Conf extends InnerMsg {
	
	/** The m group. */
	Hashtable<String,Config> mGroup = new Hashtable<String,Config>();	
	
	/** The m config file. */
	String mConfigFile = "";
	
	/** The m group id. */
	String mGroupID = "";
	
	/** The m lf. */
	String mLF = "\n";
	
	/** The b enable standard output. */
	private boolean bEnableStandardOutput = true;
	/**
	 * Enable write log.
	 * 
	 * @param b true to write log to standard output
	 */
	public void enableWriteLog(boolean b) {
		bEnableStandardOutput = b;
	}
	/**
	 * Constructor.
	 * 
	 * @param config_file the config_file
	 */
	public Conf(String config_file) {
		this.mConfigFile = config_file;
		// Lines kept for each group are joined with the platform line separator.
		this.mLF = Util.getLineSeparator();
	}
	
	/**
	 * Gets the file.
	 * 
	 * @return the file
	 */
	public String getFile() {
		return mConfigFile;	
	}
	
	/**
	 * Reload.
	 * 
	 * @return true, if successful
	 */
	public boolean reload() {
		return loadConfig(this.mConfigFile);
	}
	
	/**
	 * config파일을 읽어들임.<br>
	 * 그룹이 아래에 있이야 된다. 즉 그룹위에 나오는 항목들은 추가되지 않는다.
	 * @param config_file
	 */
	public boolean loadConfig(String config_file) {
		BufferedReader in = null;
		String str = null;
		String content="";
		File f = null;

		int pos=0;
		int line=0;
		int group_line_cnt = 0;
		String group_id=null;
		String old_group_id =null;

		Config config = null;

		try {
			f = new File(config_file);
			in = new BufferedReader( new FileReader(f) );
		} catch (FileNotFoundException e) {
			this.setErrMsg("file not found. file=["+config_file+"]");
			return false;
		}

		try {
			while( (str = in.readLine()) != null ) {
				line++;
				// "\#" is an escaped hash: it is swapped for a marker, the rest after the first
				// plain # is cut as comment, and the marker becomes a literal #. E.g. a=1\#2 #x
				// gives "a=1#2 ".
				pos = str.indexOf("\\#");
				if (pos >= 0) {
					str = str.replaceAll("\\\\#","!@SHARP@!");
					if(str.indexOf("#") >= 0 ) {
						str = str.substring(0,str.indexOf("#"));
					}
					str = str.replaceAll("!@SHARP@!","#");
				} else {
					if(str.indexOf("#") >= 0 ) {
						str = str.substring(0,str.indexOf("#"));
					}
				}
				// Empty lines are skipped but still counted, so line numbers passed to Config
				// match the file.
				if(str.length() == 0 ) continue;
				group_id = this.getGroupID(str);
				if( group_id != null) {
					// 새 그룹이 시작되면 이전 그룹의 내용을 Config로 등록
					if (content.length() >= 1 && old_group_id != null) {
						config = new Config();
						// group_line_cnt + 1 is the first line after the previous header, the
						// starting line number for Config's messages.
						if(config.reload(content,(group_line_cnt+1))) {
							// A group whose content fails to parse is left out, and a repeated
							// group name replaces the earlier one.
							mGroup.put(old_group_id,config);
						}
						config.enableWriteLog(bEnableStandardOutput);
					}
					old_group_id = group_id;
					group_line_cnt = line;
					content = "";
				}
				else {
					content += (str+mLF);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.setErrMsg(e.getMessage());
			return false;
		} finally {
			try { in.close(); } catch(Exception ex2) {}
		}

		// A file with no [group] line fails, even when it has key lines.
		if(old_group_id == null) {
			this.setErrMsg("There is no group id, you must have one group id at least. ex) [ALL]");
			WriteLog("There is no group id, you must have one group id at least.");
			return false;
		} 
		config = new Config();
		// The last group is flushed after the loop; it gets group_line_cnt, not +1 as in the loop.
		if(config.reload(content,group_line_cnt)) {
			mGroup.put(old_group_id,config);
		}

		// Loading always resets the current group to "ALL", so get(key) without a group works only
		// if an [ALL] section parsed.
		this.setGroupID("ALL");

		return true;
	}
	
	/**
	 * Gets the group id from a "[group]" line.
	 * 
	 * @param s the line
	 * @return the group id, or null if the line is not a group line
	 */
	String getGroupID(String s) {
		if ( s == null ) {
			return null;
		}
		
		s = s.trim();
		if (s.length() < 2) {
			return null;
		}

		// A group line is anything trimmed that starts with [ and ends with ]; "[]" gives an empty
		// group id.
		if ( s.charAt(0) == '[' && s.charAt(s.length()-1) == ']' ) {
			return s.substring(1, s.length()-1);
		}
		return null;
	}
	
	/**
	 * Gets the array list.
	 * 
	 * @param key the key
	 * @return the array list
	 */
	public ArrayList<String> getArrayList(String key) {
		Config config = mGroup.get(this.mGroupID);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+mGroupID+"] is invalid. your key is ["+key+"]");
			return null;
		}
		return config.getArrayList(key);
	}
	
	/**
	 * Gets the array list.
	 * 
	 * @param group_id the group_id
	 * @param key the key
	 * @return the array list
	 */
	public ArrayList<String> getArrayList(String group_id, String key) {
		Config config = mGroup.get(group_id);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+group_id+"] is invalid. your key is ["+key+"]");
			return null;
		}
		return config.getArrayList(key);
	}
	
	/**
	 * Get key by string.
	 * 
	 * @param key the key
	 * @return the string
	 */
	public String get(String key) {
		return get(key,true);
	}
	
	/**
	 * Get key by string.
	 * 
	 * @param key the key
	 * @param trim the trim
	 * @return the string
	 */
	public String get(String key,boolean trim) {
		Config config = mGroup.get(this.mGroupID);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+mGroupID+"] is invalid. your key is ["+key+"]");
			return null;
		}
		return config.get(key,trim); 
	}
	
	/**
	 * Gets the value of the key in the given group.
	 * 
	 * @param group_id the group_id
	 * @param key the key
	 * @return the string
	 */
	public String get(String group_id, String key) {
		Config config = mGroup.get(group_id);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+group_id+"] is invalid. your key is ["+key+"]");
			return null;
		}
		return config.get(key); 
	}
	
	/**
	 * Gets the int.
	 * 
	 * @param key the key
	 * @return the int
	 */
	public int getInt(String key) {
		Config config = mGroup.get(this.mGroupID);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+mGroupID+"] is invalid. your key is ["+key+"]");
			// -99999999 is returned when the group is unknown, so a caller cannot tell it from a
			// stored value equal to it.
			return -99999999;
		}
		return config.getInt(key);
	}
	
	/**
	 * Gets the int.
	 * 
	 * @param group_id the group_id
	 * @param key the key
	 * @return the int
	 */
	public int getInt(String group_id, String key) {
		Config config = mGroup.get(group_id);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+group_id+"] is invalid. your key is ["+key+"]");
			return -99999999;
		}
		
		return config.getInt(key);
	}
	
	/**
	 * Gets the long.
	 * 
	 * @param key the key
	 * @return the long
	 */
	public long getLong(String key) {
		Config config = mGroup.get(this.mGroupID);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+mGroupID+"] is invalid. your key is ["+key+"]");
			return -99999999;
		}
		// The value is read with getLong, as in the group overload.
		return config.getLong(key);
	}
	
	/**
	 * Gets the long.
	 * 
	 * @param group_id the group_id
	 * @param key the key
	 * @return the long
	 */
	public long getLong(String group_id, String key) {
		Config config = mGroup.get(group_id);
		if(config == null) {
			this.WriteLog("Warning : current group id=["+group_id+"] is invalid. your key is ["+key+"]");
			return -99999999;
		}
		
		return config.getLong(key);
	}
	
	/**
	 * Sets the group id.
	 * 
	 * @param id the new group id
	 */
	public void setGroupID(String id) {
		this.mGroupID = id;
	}

	/**
	 * Gets the group id.
	 * 
	 * @return the group id
	 */
	public String getGroupID() {
		return this.mGroupID;
	}

	/**
	 * Write log.
	 * 
	 * @param str the str
	 */
	public void WriteLog(String str) {
		if(this.bEnableStandardOutput) {
			Util.llog(str);
		}
	}
	
	/**
	 * Gets the content.
	 * 
	 * @return the content
	 */
	public String getContent() {
		Enumeration<String> keys = null;
		String key ="";
		String s_res = "";
		Config config = null;

		// Hashtable key order is not defined, so groups print in no set order.
		keys = mGroup.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			s_res += "------- Group ID=["+key+"] -------"+Util.getLineSeparator();
			config = mGroup.get(key);
			s_res += config.getContent();
		}
		return s_res;
	}

	/**
	 * The main method.
	 * 
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		Conf sc = new Conf("D:/project/sample-server/server/conf/sample.conf");
		System.out.println(sc.reload());

		System.out.println("------------ Config start --------------");

		System.out.println(sc.getContent());

		System.out.println("------------ Config e n d --------------");
		
		Util.log(sc.getInt("PORTAL","DEVLIER_SELECTOR_COUNT"));
	}
}
