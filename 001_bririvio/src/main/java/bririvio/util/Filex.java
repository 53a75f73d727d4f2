/*
 * Static helpers for local files that report failure by return value, not by exception: negative
 * int codes, false or null. makeDir is the shared step that creates missing parent directories one
 * path segment at a time, and moveFile and both saveToDisk overloads call it before writing. Reads
 * go through getSize and getFile, or line by line through getText. The name helpers split paths
 * with plain string searches.
 */
package bririvio.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * 파일 처리와 관련된 기능을 지원한다.
 * 디렉토리 생성, 화일생성, 화일내용얻기, 화일 포함디렉토리만 만들기
 *
 */
public class Filex {

	public final static int E_INVALID_FILE = -1000;
	public final static int E_READ_FAIL = -1001;

	public static boolean moveFile(String src, String dest) {
		try {
			File s = new File(src);
			File d = new File(dest);
			String dest_path = d.getParent();
			// Parent directories are created first, because renameTo fails when the target
			// directory is missing; its false is the only failure signal.
			makeDir(dest_path);	
			return s.renameTo(d);
		} catch (Exception e) {
			return false;
		}
	}

	public static long getSize(String file) {
		try {
			File f = new File(file);
			if (!f.isFile()) {
				// -1 covers both a missing path and a directory, so it stays distinct from a real
				// empty file of size 0.
				return -1;

			}
			return f.length();
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean isFile(String file) {
		try {
			File f = new File(file);
			return f.isFile();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isDirectory(String file) {
		try {
			File f = new File(file);
			return f.isDirectory();
		} catch (Exception e) {
			return false;
		}
	}
	public static String[] getAllFiles(String directory) {
		try {
			if (!isDirectory(directory)) {
				// Null when the path is not a directory; an empty directory gives an empty array.
				return null; 
			}
			File f = new File(directory);
			return f.list();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 디렉토리에서 포함하는 모든 파일리스트에서 src 문자열이 포함되어 있는 화일들만 돌려준다.
	 * @param directory
	 * @param src
	 * @return
	 */
	public static ArrayList<String> getFileList(String directory, String src) {
		try {		
			ArrayList<String> list = new ArrayList<String>();
			String[] files = getAllFiles(directory);
			// A non-directory gives null here, the loop throws and the method returns null;
			// matching is a case-sensitive substring test, so "log" matches "catalog.txt".
			for (int i = 0; i < files.length; i++) {
				if (files[i].contains(src)) {
					list.add(files[i]);
				}
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * @param file
	 * @param data
	 * @return 
	 * 0 : success 
	 * -3 : 화일이 이미 존재한다.
	 * -1: Exception
	 */

	public static int saveToDisk(String file, byte[] data) {
		FileOutputStream fos = null;

		try {
			String dir = new File(file).getParent();
			// A bare name such as "a.txt" has a null parent, so makeDir returns -9 and that code
			// is returned without writing.
			int n_res = makeDir(dir);

			if (n_res < 0) {
				return n_res;
			}
			// Never overwrites: an existing file returns -3 before any stream is opened.
			if (isFile(file)) {
				return -3;
			}
			fos = new FileOutputStream(new File(file));			
			fos.write(data);
			fos.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	public static int saveToDisk(String file, byte[] data, int offset, int len ) {
		FileOutputStream fos = null;

		try {
			String dir = new File(file).getParent();
			int n_res = makeDir(dir);

			if (n_res < 0) {
				return n_res;
			}
			if (isFile(file)) {
				return -3;
			}
			fos = new FileOutputStream(new File(file));			
			// Writes len bytes starting at offset; out-of-range values throw and give -1.
			fos.write(data, offset, len);
			fos.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 디렉토리 생성 
	 * @param path	
	 * @return
	 * 0 : success
	 * -7 : Exception
	 * -8 : path is ""
	 * -9 : path is null 
	 */
	public static int makeDir(String path) {
		String token = "";
		if (path == null) {
			return -9;
		}
		if (path.length() == 0) {
			return -8;
		}
		// Backslashes become slashes so Windows paths split the same way; "C:\a\b" becomes
		// "C:/a/b" and builds "C:", "C:/a", "C:/a/b" in turn.
		path = path.replace("\\", "/");
		if (path.startsWith("/")) {
			// Keeps an absolute path absolute: "/x/y" builds "/x" then "/x/y" instead of the
			// relative "x".
			token = "/";
		}
		try {
			StringTokenizer tk = new StringTokenizer(path, "/");
			while (tk.hasMoreTokens()) {
				token += tk.nextToken();
				File fd = new File(token);
				// Existing segments are skipped and mkdir results go unchecked, so 0 means every
				// segment was tried, not that all now exist.
				if (!fd.isDirectory() && !fd.isFile()) {
					fd.mkdir();
				}
				token += "/";
			}
			return 0;
		} catch (Exception e) {
			return -7;
		}
	}

	/**
	 * 파일  지우기
	 * @param filename
	 * @return
	 */
	public static boolean delete(String filename) {
		try {
			if (filename == null) {
				return false;
			}
			File f = new File(filename);
			return f.delete();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 파일 내용을 한줄한줄 읽어서 얻는다.
	 * @param filename
	 * @return
	 */
	public static String getText(String filename) {
		BufferedReader in = null;
		String str = "";
		StringBuffer sb = new StringBuffer();

		try {
			in = new BufferedReader(new FileReader(new File(filename)));
			while ( (str = in.readLine()) != null) {
				// Each line gets Util.getLineSeparator appended, so the result ends with that
				// separator and the file's own line endings are replaced by it.
				sb.append(str+Util.getLineSeparator());
			}
			return sb.toString();

		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 	파일의 내용을 한꺼번에 읽어서 byte 형태로 돌려준다.
	 * 
	 * @param filename
	 * @return
	 */
	public static byte[] getFile(String filename) {
		FileInputStream fis = null;
		byte[] buff = null;

		try {
			// A missing file or directory gives size -1 and a negative array size, which ends in
			// null.
			buff = new byte[(int) getSize(filename)];

			fis = new FileInputStream(new File(filename));
			
			// readFully fills the whole array, and it throws if the file holds fewer bytes than
			// the size read earlier.
			new DataInputStream(fis).readFully(buff);
			return buff;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
	}
/**
 * 파일이름에서 디렉토리 정보를 제외시키고 확장자도 제거한다.
 * 본래 파일명만 돌려준다.
 * @param filename
 * @return String
 */
	public static String getFileName(String filename) {
		if (filename == null) {
			return null;
		}
		// A backslash takes priority; the last slash is used only when there is no backslash.
		int start_pos = filename.lastIndexOf("\\");	
		if (start_pos < 0) {
			start_pos = filename.lastIndexOf("/");
		}
		int end_pos = filename.lastIndexOf(".");
		if (start_pos < 0) {
			start_pos = 0;
		} else {
			start_pos++;
		}
		// No dot, a leading dot as in ".bashrc", or a dot only in a directory as in "v1.2/readme"
		// returns the input unchanged; "dir/abc.txt" gives start 4, end 7 and "abc".
		if ( (end_pos <= 0 ) || (end_pos < start_pos)) {		
			return filename;
		} else {
			return filename.substring(start_pos, end_pos);
		}	
	}

	/**
	 * 파일이름에서 확장자만을 떼내어 돌려준다.
	 * 예를 들어 filename = abc.txt 이라면 "txt"을 돌려준다.
	 * @param filename
	 * @return String
	 */
	public static String getExtension(String filename) {
		if (filename == null) return null;
		// Text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives "".
		int pos = filename.lastIndexOf(".");
		if (pos >= 0) 
			return filename.substring(pos+1);
		else 
			return "";
    }

	public static String getCanonicalPath(String path) {
		try {
			// Resolves ".", ".." and symbolic links, then turns backslashes into slashes;
			// replaceAll takes a regex, hence four backslashes for one.
			return new File(path).getCanonicalPath().replaceAll("\\\\", "/");
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * srFile 을 dtFile 로 복사한다.
	 * 
	 * @param srFile
	 * @param dtFile
	 * @return
	 * 0 : success
	 * -1 : 화일을 찾을 수 없다.
	 * -2 : IOException
	 */
	public static int copy(String srFile, String dtFile) {
		byte[] buf = new byte[1024];

		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);

			int len;
			// Copies in 1024-byte chunks until end of stream; an existing destination is
			// overwritten.
			while((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			in.close();
			out.close();
		} catch(FileNotFoundException ex) {
			return -1;
		} catch(IOException e) {
			return -2;
		}
		return 0;
	}
	public static void main(String[] args) {
		String s = "D:/data/bririvio/s/f/d/";
		Util.llog("given="+s);
		
		// The fixed seed makes every run create the same paths; the doubled slash after the
		// trailing "/" in s is skipped by the tokenizer in makeDir.
		Random rand = new Random(1000);
		SpeedGun sg = new SpeedGun();
		sg.start();
		for (int i = 0 ; i < 1000; i++) {
			makeDir(s+"/"+rand.nextInt(1000)+"/"+rand.nextInt(1000)+"/"+ rand.nextInt(1000)+"/"+rand.nextInt(1000)+"/"+rand.nextInt(1000));
		}
		sg.stop();
		Util.llog(Long.valueOf(sg.getRunningTime()));
	}
}
