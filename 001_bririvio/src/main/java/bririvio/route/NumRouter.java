/*
 * Maps the two-digit strings 00 to 99 to IDs in proportion to their ratios. Every add or delete
 * rebuilds the per-ID percentages and then refills the slot table, and next() is a plain lookup in
 * that table. Rounding leftovers go to a default ID that has the highest ratio.
 */
package bririvio.route;

import java.util.Enumeration;
import java.util.Hashtable;

public class NumRouter {
	Hashtable<String, String> mHtRoute 		= new Hashtable<String, String>();
	Hashtable<String, Integer> mHtPercent 	= new Hashtable<String, Integer>();
	Hashtable<String, Integer> mHtRatio 	= new Hashtable<String, Integer>();
	int mMaxRatio  = 0;
	String mDefaultId = null;
	
	/**
	 * Returns the ratio table field itself, not the slot table.
	 */
	public Hashtable<String, Integer> getMHtRoute(){
		return mHtRatio;
	}
	/**
	 * @return routed address list enumeration
	 */
	public synchronized Enumeration<String> getIdList() {
		return mHtRatio.keys();
	}
	
	/**
	 * @param id address id
	 */
	public synchronized void delete(String id) {
		if(mHtRatio.containsKey(id) == true) mHtRatio.remove(id);
		reRoute();
	}
	
	/**
	 * @param id address id
	 * @param ratio ratio to message processed 
	 */
	public synchronized void add(String id, int ratio) {
		// Negative ratios become 0, and adding an existing ID again replaces its ratio.
		if(ratio < 0) ratio = 0;
		mHtRatio.put(id, ratio);
		reRoute();
	}
	
	private synchronized int sumRatio() {
		int sum = 0;
		
		Enumeration<String> en = mHtRatio.keys();
		while(en.hasMoreElements()) {
			Integer tmp = mHtRatio.get(en.nextElement());
			sum += tmp;
		}
		return sum;
	}
	
	private void calcPercent() {
		mHtPercent.clear();
		mMaxRatio = 0;
		int id_cnt = 0;
			
		id_cnt = mHtRatio.size();
		
		Enumeration<String> list = mHtRatio.keys();
		
		int sumRatio = sumRatio();
		// When no ratio is positive, every ID gets an equal share of floor(100/n), and the last ID
		// enumerated becomes the default.
		if(sumRatio <= 0) {
			for(int i = 0; i < id_cnt; i++) {
				String id = list.nextElement();
				int ratio = 10;
				mDefaultId = id;
				
				int percent = (int) Math.floor((ratio * 100) / (id_cnt * 10));
				mHtPercent.put(id, percent);
			}
			return;
		}
		
		for(int i = 0; i < id_cnt; i++) {
			String id = list.nextElement();
			int ratio = mHtRatio.get(id);
			
			// Ties keep the later ID, so the default is the last one seen with the highest ratio.
			if(ratio >= mMaxRatio) {
				mMaxRatio = ratio;
				mDefaultId = id;
			}
			
			int percent = 0;
			if(ratio > 0) {
				// Takes the floor of the share: with ratios 5 and 10 over a total of 45, this
				// gives 11 and 22.
				percent = (int) Math.floor((ratio * 100) / sumRatio);
			}
			mHtPercent.put(id, percent);
		}
	}
	
	private void reRoute() {
		mHtRoute.clear();
		if(mHtRatio.isEmpty()) return;
		
		calcPercent();
		
		Enumeration<String> list = mHtRatio.keys();
		
		// The enumeration is used up within the first outer pass, which assigns consecutive slots
		// block by block in Hashtable order. Later passes, and the slot right after the blocks, go
		// to the default ID. Six IDs at ratio 5 get 16 slots each (00 to 95), leaving 96 to 99 for
		// the default.
		for(int i = 0; i < 100; i++) {
			while(list.hasMoreElements()) {
				String id = list.nextElement();
				
				int percent = mHtPercent.get(id);
				
				for(int j = 0; j < percent; j++) {
					String num = i + "";
					if(i < 10) num = "0" + num;
					mHtRoute.put(num, id);
					i++;
				}
			}
			
			String num = i + "";
			if(i < 10) num = "0" + num;
			mHtRoute.put(num, mDefaultId);
		}
	}
	
	/**
	 * Keys need two digits, so 5 finds nothing while 05 does. Null also comes back while no ID is
	 * present.
	 */
	public synchronized String next(String num) {
		return mHtRoute.get(num);
	}
	
	public synchronized String getNumRouteString() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		String num;
		for(int i = 0; i < 100; i++) {
			num = i + "";
			if(i < 10) num = "0" + num;
			String smsId = mHtRoute.get(num);
			if(smsId == null) continue;
			if(ht.containsKey(smsId)) {
				String value = ht.get(smsId);
				value += "," + num;
				ht.put(smsId, value);
			} else {
				ht.put(smsId, num);
			}
		}
		
		return "sumRatio=" + sumRatio() + ",[" + ht.toString() + "]";
	}
	
	public static void main(String args[]) {
		NumRouter mNumRouter = new NumRouter();
		mNumRouter.add("LGU01", 5);
		mNumRouter.add("LGU02", 5);		
		mNumRouter.add("LGU03", 5);		
		mNumRouter.add("LGU04", 5);		
		mNumRouter.add("LGU05", 5);		
		mNumRouter.add("LGU06", 5);			
		System.out.println(mNumRouter.getNumRouteString());
		
		mNumRouter.delete("LGU01");
		mNumRouter.delete("LGU02");
		mNumRouter.delete("LGU03");		
		System.out.println(mNumRouter.getNumRouteString());
		
		mNumRouter.add("LGU01", 10);
		mNumRouter.add("LGU02", 10);	
		mNumRouter.add("LGU03", 10);	
		System.out.println(mNumRouter.getNumRouteString());
	}
}
