/*
 * Runs up to two disk timing tests, chosen by arguments parsed from the command line. The speed
 * test appends a fixed message to a fresh file many times. The delay test builds a 10 MiB file,
 * then times single int writes and then int reads at random offsets. Every single operation slower
 * than the tolerance is logged, and a total time is logged for each phase. When both tests are
 * enabled, speed runs before delay.
 */
package bririvio.checker;

import java.io.RandomAccessFile;
import java.util.Hashtable;

import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * An implementation to check speed of disk
 *
 */
public class DiskChecker {
	RandomAccessFile mRaf = null;
	Hashtable<String, String> mArgs = null;
	boolean bSpeedCheck = false;
	boolean bDelayCheck = false;
	/**
	 * The constructor always replaces these two initial values; when the argument is missing, both
	 * default to 10000.
	 */
	int mTryCount = 100000;
	int mToleranceDelayMillis = 10;
	/**
	 * Constructor
	 *
	 * @param args a set of arguments with hashtable
	 */
	public DiskChecker(Hashtable<String,String> args) {
		this.mArgs = args;
		// A check is enabled only when its value is "y" in any case; any other value, or no value,
		// leaves it off.
		bSpeedCheck = (mArgs.get("check_speed") == null ? false : mArgs.get("check_speed").equalsIgnoreCase("y"));
		bDelayCheck = (mArgs.get("check_delay") == null ? false : mArgs.get("check_delay").equalsIgnoreCase("y"));
		mTryCount = (mArgs.get("try_count") == null ? 10000 : Util.atoi(mArgs.get("try_count")));
		mToleranceDelayMillis = (mArgs.get("tolerance") == null ? 10000 : Util.atoi(mArgs.get("tolerance")));
	}
	/**
	 * start to checking
	 *
	 * @throws Exception occurs when there exists error while running
	 */
	public void start() throws Exception {
		if(bSpeedCheck) {
			checkSpeed();
		}

		if(bDelayCheck) {
			checkDelay();
		}
	}
	void checkSpeed() throws Exception {
		SpeedGun sg_total = new SpeedGun();
		SpeedGun sg_unit = new SpeedGun();

		String filename = "write_test.txt";
		String sample_msg = "bSpeedCheck = mArgs.get(check_speed) == null ? false : mArgs.get(check_speed).equalsIgnoreCase(y);";

		sg_total.start();
		// The file is deleted first so the run starts from an empty file. It is named relative to
		// the working directory, and its delete and open fall inside the total time.
		Filex.delete(filename);
		RandomAccessFile raf = new RandomAccessFile(filename,"rw");
		for(int i=0;i<mTryCount;i++) {
			sg_unit.start();
			raf.write(sample_msg.getBytes());
			sg_unit.stop();

			// Each single write is compared to the tolerance, which the option text gives in
			// milliseconds.
			if(sg_unit.getRunningTime() > mToleranceDelayMillis) {
				Util.log("too long time of writing one line. time=" + sg_unit.getRunningTime());
			}
		}
		raf.close();
		sg_total.stop();

		Util.log("total time of writing to disk is " + sg_total.getRunningTime());
		Util.log("write count is " + mTryCount);
	}

	void checkDelay() throws Exception {
		SpeedGun sg_total = new SpeedGun();
		SpeedGun sg_unit = new SpeedGun();

		String filename = "delaydump.dmp";
		byte[] buff = new byte[1024*1024*1];
		RandomAccessFile raf = new RandomAccessFile(filename,"rw");

		sg_unit.start();
		// Ten writes of the zero-filled 1 MiB buffer produce a 10 MiB file.
		for(int i=0;i<10;i++) {
			raf.write(buff);
		}
		sg_unit.stop();
		Util.log(filename + " is created. creating time is " + sg_unit.getRunningTime());

		// check int type read/write
		int max = (buff.length/4);
		// max is 1048576 / 4 = 262144.
		int pos = 0;
		sg_total.start();
		for(int i=0;i<mTryCount;i++) {
			// Example: Math.random() = 0.5 gives 500000 % 262144 = 237856. Offsets range from 0 to
			// 262143, are byte offsets not aligned to 4, and always lie inside the first MiB of
			// the file.
			pos = (int)(Math.random()*1000000)%max;
			sg_unit.start();
			raf.seek(pos);
			raf.writeInt(1);
			sg_unit.stop();

			if(sg_unit.getRunningTime() > mToleranceDelayMillis) {
				Util.log("too long time of writing INT. time=" + sg_unit.getRunningTime());
			}
		}
		sg_total.stop();
		Util.log("writing INT. total time=[" + sg_total.getRunningTime() + "] try count=[" + mTryCount + "]");

		sg_total.start();
		for(int i=0;i<mTryCount;i++) {
			// The read phase picks offsets the same way as the write phase, so every read also
			// stays within the written area.
			pos = (int)(Math.random()*1000000)%max;
			sg_unit.start();
			raf.seek(pos);
			raf.readInt();
			sg_unit.stop();

			if(sg_unit.getRunningTime() > mToleranceDelayMillis) {
				Util.log("too long time of writing INT. time=" + sg_unit.getRunningTime());
			}
		}
		sg_total.stop();
		Util.log("read INT. total time=[" + sg_total.getRunningTime() + "] try count=[" + mTryCount + "]");

		raf.close();
	}

	/**
	 * parse arguments and run the checks
	 *
	 * @param args options such as -check_speed, -check_delay, -try_count, -tolerance
	 */
	public static void main(String[] args) {
		try {
			Util.llog("options");
			Util.llog("-check_speed : y or n");
			Util.llog("-check_delay : y or n");
			Util.llog("-try_count : count to run");
			Util.llog("-tolerance : tolerance for delay. milliseconds");
			Util.llog("");

			// The parsed key/value table is passed straight to the constructor, which decides
			// which checks run.
			DiskChecker dr = new DiskChecker(Util.parseArguments(args));

			dr.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
