/*
 * Weighted round-robin over a list of Counters. next() walks the list from a saved position and
 * returns the ID of the first counter that still has quota. When a full lap finds no quota, it
 * rewinds every counter. All list access locks on the list itself. add and delete reset the
 * position and recompute the cached limit total, which next() uses to stop when every limit is
 * zero.
 */
package bririvio.route;

import java.util.ArrayList;
import java.util.Hashtable;

import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class Distributor {
	ArrayList<Counter> mArray = new ArrayList<Counter>();
	int mPos = 0;
	int mSum = 0;
	
	public String toString()
	{
		String s = "";
		try {
			for(int i = 0; i < mArray.size(); i++)
			{
				s += mArray.get(i).toString() + ";";
			}
		} catch(Exception e) {
			s = e.getMessage();
		}
		
		return s;
	}

	/**
	 * Copies the list under the lock, but the Counter objects themselves stay shared with this
	 * distributor.
	 */
	public ArrayList<Counter> counters()
	{
		ArrayList<Counter> list = new ArrayList<Counter>();
		
		synchronized(mArray)
		{
			for(int i = 0; i < mArray.size(); i++)
			{
				list.add(mArray.get(i));
			}
		}
		
		return list;
	}
	
	public int sum()
	{
		int sum = 0;
		synchronized(mArray)
		{
			for(int i = 0; i < mArray.size(); i++)
			{
				sum += mArray.get(i).Limit();
			}
		}
		
		return sum;
	}
	
	public int countRoute()
	{
		synchronized(mArray)
		{
			return mArray.size();
		}
	}
	public void add(Counter counter)
	{
		// Adding an ID that is already present does nothing; a counter whose ID is null skips the
		// check and is always appended.
		if(counter == null) return;
		synchronized(mArray)
		{
			for(int i = 0; i < mArray.size(); i++)
			{
				String id = counter.ID();
				if(id != null)
				{
					if(id.equals(mArray.get(i).ID()))
					{
						return;
					}
				}
			}
			
			mArray.add(counter);
			// The position restarts at the head and the cached total is refreshed, so next() sees
			// the new limit.
			mPos = 0;
			mSum = sum();
		}
		
	}
	
	public boolean containsKey(String id) {
		if(id == null) return false;
		
		synchronized(mArray)
		{
			for(int i = 0; i < mArray.size(); i++)
			{
				if(id.equals(mArray.get(i).ID()))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public Counter delete(String id)
	{
		Counter counter = null;
		if(id == null) return counter;
				

		synchronized(mArray)
		{
			for(int i = 0; i < mArray.size(); i++)
			{
				if(id.equals(mArray.get(i).ID()))
				{
					counter = mArray.remove(i);
					mPos = 0;
				}
			}
			
			mSum = sum();
		}

		return counter;
	}

	
	public String next()
	{
		synchronized(mArray)
		{
			// Remembered so a full lap with no counter granting a slot can be detected.
			int start_position = mPos;

			if(mArray.size() < 1)
			{
				return null;
			}

			while(true)
			{
				Counter counter = mArray.get(mPos);
				// A sole counter is marked emergency, so it is returned even when its limit is 0
				// or its quota is spent. With several counters, a zero total means none could ever
				// grant a slot, so null is returned instead of looping forever.
				if(mArray.size() == 1)
				{
					counter.Emergency(true);
				}
				else
				{
					counter.Emergency(false);
					if(mSum <= 0) return null;
				}

				mPos = (mPos + 1) % mArray.size();

				if(counter.next() == true)
				{
					return counter.ID();
				}

				if(counter.Emergency() == true)
				{
					return counter.ID();
				}
				
				// A full lap without a grant rewinds all counts and restarts at the head. With
				// limits 0, 20 and 50, this yields the second and third IDs alternately 20 times
				// each, then the third 30 times, in every 70 calls.
				if(mPos == start_position)
				{
					reset();
					mPos = 0;
				}
			}
		}
	}

	void reset()
	{
		synchronized(mArray)
		{
			for(int i = 0; i < mArray.size(); i++)
			{
				mArray.get(i).rewind();
			}
		}
	}
	
	
    /**
     * Tallies 20000 picks per scenario. After check 1 only R1 (limit 0) is left, so every pick
     * returns R1 through the emergency path.
     */
    public static void main(String args[])
    {
    	Distributor route = new Distributor();
    	route.add(new Counter("R1", 0));
    	route.add(new Counter("R2", 20));
    	route.add(new Counter("R3", 50));
    	
    	SpeedGun sg = new SpeedGun();
    	Hashtable<String, String> ht = new Hashtable<String, String>();
   
    	// check 1
    	for(int i = 1; i <= 3; i++) ht.put("R" + i, "0");
    	sg.start();
    	String id = "";
    	for(int i = 0; i < 20000; i++)
    	{
    		id = route.next();
    		if(id != null) ht.put(id, Util.atoi(ht.get(id)) + 1 + "");
    	}
    	sg.stop();
    	Util.log("running time=" + sg.getRunningTime());
    	Util.log(ht.toString());
    	
    	// check 2
    	route.delete("R3");
    	route.delete("R2");
    	route.reset();
    	ht.clear();
    	for(int i = 1; i <= 3; i++) ht.put("R" + i, "0");
    	sg.start();
    	for(int i = 0; i < 20000; i++)
    	{
    		id = route.next();
    		ht.put(id, Util.atoi(ht.get(id)) + 1 + "");
    	}
    	sg.stop();
    	Util.log("running time=" + sg.getRunningTime());
    	Util.log(ht.toString());		
    	
    	// check 3
    	route.add(new Counter("R3", 50));
    	route.reset();
    	ht.clear();
    	for(int i = 1; i <= 3; i++) ht.put("R" + i, "0");
    	sg.start();
    	for(int i = 0; i < 20000; i++)
    	{
    		id = route.next();
    		ht.put(id, Util.atoi(ht.get(id)) + 1 + "");
    	}
    	sg.stop();
    	Util.log("running time=" + sg.getRunningTime());
    	Util.log(ht.toString());	
    	
		// check 4
		route.delete("R3");
		route.reset();
		ht.clear();
		for (int i = 1; i <= 3; i++)
			ht.put("R" + i, "0");
		sg.start();
		for (int i = 0; i < 20000; i++) {
			id = route.next();
			ht.put(id, Util.atoi(ht.get(id)) + 1 + "");
		}
		sg.stop();
		Util.log("running time=" + sg.getRunningTime());
		Util.log(ht.toString());	
    }

}
