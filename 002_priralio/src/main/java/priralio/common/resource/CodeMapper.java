/*
 * Loads one code translation table per code-map file and converts codes through the table chosen
 * by a class id. The constructor runs load once and appends each file's map to mHtList. mHt maps
 * the id taken from the file name to that list position, which convert uses to pick the table.
 */
package priralio.common.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

import priralio.common.log.Log;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.Util;

public class CodeMapper extends InnerMsg {

	Hashtable<String, Integer> mHt = new Hashtable<String, Integer>();
	
	ArrayList<Hashtable<String, String>> mHtList = new ArrayList<Hashtable<String, String>>();
	
	String mBaseDir = "";
	
	public CodeMapper(String basedir) {
		
		mBaseDir = basedir;
		
		try {
		  
		  load();
		  
    } catch (Exception e) {
      
      e.printStackTrace();
    }
	}
	
	/**
	 * True once at least one table has been loaded; an empty directory leaves it false.
	 */
	public boolean isAvailable() {
		
		if (mHt.size() < 1) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns false and stops at the first listed name that is not a regular file, keeping tables
	 * already loaded; exceptions such as a read error reach the constructor, which only prints
	 * them.
	 */
	boolean load() throws Exception {

    ArrayList<String> list = Filex.getFileList(mBaseDir, "codemap");

    if (list == null || list.size() == 0) {
      Log.getLogx("sys").warn("can't search code map file. directory=[{}]", new Object[]{mBaseDir});
      return false;
    }
    
    for(int i=0;i<list.size();i++) {
    	String file = list.get(i);
    	
      String full_path = mBaseDir + "/" + file;
      
      if(!Filex.isFile(full_path)) {
    		Log.getLogx("sys").warn("can't open code map file. file=[{}]", new Object[]{full_path});
    		return false;
      }
      
      // The id is the text between the first '_' and the first '.', so 'codemap_LGU.txt' gives
      // 'LGU'; a name with no '.' makes substring throw.
      String telco_info = file.substring(file.indexOf("_")+1,file.indexOf("."));
      
      if(telco_info == null || telco_info.length() == 0) {
      	continue;
      }
      
      String line = new String();
      String[] items = null;
      
      BufferedReader br = new BufferedReader(new FileReader(new File(full_path)));
      
      Hashtable<String, String> ht_codemap = new Hashtable<String, String>();
      
      try {
        while ((line = br.readLine()) != null) {
            // When a line contains '#', only the text after it is kept; the rest is split on '|'
            // and trimmed, so ' #100 | 200 ' stores 100 -> 200, and a later line with the same
            // code replaces the earlier one.
            if(line.indexOf("#") >= 0) {
                line = line.substring(line.indexOf("#")+1);
            }
            line = line.trim();
            items = Util.explode(line, "|");
            
            for(int j=0;j<items.length;j++) {
              items[j] = items[j].trim();
            }

            if(items.length < 2) {
              continue;
            }
            ht_codemap.put(items[0], items[1]);
        }
      } finally {
        br.close();
      }
    
      mHtList.add(ht_codemap);
      // Stores the position of this map in mHtList.
      mHt.put(telco_info, mHtList.size() - 1);
    
      Log.getLogx("sys").info("load codemap is completed. cnt=[{}]", new Object[]{mHt.size()});
    }
    
    return true;
	}
	
	/**
	 * Maps null to 'NUL'; otherwise it tries the code, then the table's 'default' entry, and
	 * finally returns the code unchanged. class_id must be a loaded id, because an unknown one
	 * makes mHt.get return null before unboxing.
	 */
	public String convert(String class_id, String code) {
		
		if(code == null) {
            return "NUL";
		}
		int index = mHt.get(class_id).intValue();
    String r = mHtList.get(index).get(code);
		
    if(r == null) {
    	r = mHtList.get(index).get("default");
    	if(r == null) {
    		return code;
    	} else {
    		return r;
    	}
    } else {
      return r;
    }
	}
	
	public static void main(String[] args) {
		
		CodeMapper cm = new CodeMapper("C:/Documents and Settings/someuser/workspace2/priralio-uagent2-trunk/conf/sms");
		Util.llog(cm.convert("LGU", "9999"));
		
	}
}
