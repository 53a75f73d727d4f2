/*
 * Measures how long it takes to create a three-level directory and copy one source file into it,
 * repeated a set number of times. main reads the source file, target directory and count from
 * system properties and runs test() on a new thread. test() builds random directory names and
 * hands each path to filewrite(), which creates the directory and copies the file into it. The run
 * stops at the first failed copy, then the total and average times are logged.
 */
package bririvio.checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * Disk에 Directory를 생성시 Speed check하기 위한 class
 * 예)
 * java -Dsource-file=... -Dtarget-dir=... -Dcount=... bririvio.checker.CreateDirectoryFileChecker
 */
public class CreateDirectoryFileChecker implements Runnable {
	String source_file;
	String target_dir ;

	int count;
	public CreateDirectoryFileChecker(String source_file, String target_dir, int count) {
		this.source_file = source_file;
		this.target_dir = target_dir;
		this.count = count;
	}

	/**
	 * target디렉토리 아래에 디렉토리를 만들고 source 파일을 복사.
	 * @param dir_to_make target디렉토리 아래에 만들 디렉토리
	 * @return 성공 여부
	 */
	boolean filewrite(String dir_to_make) {
		try {
			String dest_dir = target_dir+"/"+dir_to_make;
			byte[] buf = new byte[1024];
			File f1 = new File(this.source_file);
			new File(dest_dir);

			// 디렉토리 생성
			Filex.makeDir(dest_dir);

			InputStream in = new FileInputStream(f1);

	    	OutputStream out = new FileOutputStream(dest_dir+"/"+f1.getName());   
			int len;
			// read() returns -1 at end of file, which ends the loop; only the len bytes actually
			// read are written, so a short last chunk is copied exactly.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			Util.llog("Error " + e.toString());
			return false;
		} catch (IOException e) {
			Util.llog("Error " + e.toString());
			return false;
		}
	}

	public void test() {
		String depth1 = null;
		String depth2= null;
		String depth3= null;
		String read_path = null;
		String write_path = null;
		// The fixed seed yields the same sequence of directory names on every run; each level is a
		// prefix followed by a number from 0 to 99999998.
		Random rnd = new Random(99999999);
		SpeedGun sg = new SpeedGun();

		sg.start();
		Util.llog("start ............................");
		for(int i=1 ; i<=count; i++) {
			depth1 = "d1"+String.valueOf(rnd.nextInt(99999999));
			depth2 = "d2"+String.valueOf(rnd.nextInt(99999999));
			depth3 = "d3"+String.valueOf(rnd.nextInt(99999999));

			//디렉토리 1,2,3 레벨로 구성. 중간중간에  "/" 추가
			String dir_path = depth1+"/"+depth2+"/"+depth3+"/";

			// The first failed copy breaks the loop, so no later directories are attempted.
			if( filewrite(dir_path) == false) {
				Util.llog(i + "번째에서  Error ......");
				break;
			}
		}
		sg.stop();
		Util.llog("end ....... total time=[" + sg.getRunningTime() + "] avg time=[" + (sg.getRunningTime()/count) + "]");
	}

	public void run() {
		test();
	}

	public static void main(String[] args) {
		String mLogdir = System.getProperty("source-file");
		String mTarget = System.getProperty("target-dir");
		String mCopycnt = System.getProperty("count");
		
		// If any of the three properties is absent, only the usage line is printed and no thread
		// is started.
		if(mLogdir == null || mTarget == null || mCopycnt == null) {
			System.out.println("Usage : java -Dsource-file=... -Dtarget-dir=... -Dcount=... ");
		}
		else {
			CreateDirectoryFileChecker thisFileReadWrite = new CreateDirectoryFileChecker(mLogdir,mTarget,Util.atoi(mCopycnt));
			Thread t = new Thread(thisFileReadWrite);
			t.start();
		}
	}
}
