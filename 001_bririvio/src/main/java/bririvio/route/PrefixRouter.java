/*
 * Picks a route by prefix: each prefix maps to its own Distributor, and next() forwards to that
 * distributor's round-robin, or returns null for an unknown prefix.
 */
package bririvio.route;

import java.util.Hashtable;

import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class PrefixRouter {
	Hashtable<String, Distributor> mHt = new Hashtable<String, Distributor> (); 
	
	public int add(String prefix, Distributor distributor)
	{
		// A repeated prefix replaces the earlier distributor, and the result is always 0.
		mHt.put(prefix, distributor);
		return 0;
	}

	public String next(String prefix)
	{
		Distributor distributor = mHt.get(prefix);
		if(distributor == null) 
		{
			return null;
		}
		else
		{
			return distributor.next();
		}
	}
	
    public static void main(String args[])
    {
    	PrefixRouter router = new PrefixRouter();
    	Distributor distributor = new Distributor();

    	distributor.add(new Counter("skt1", 1));
    	distributor.add(new Counter("skt2", 1));
    	router.add("SKT", distributor);

    	distributor = new Distributor();
    	distributor.add(new Counter("ktf1", 2));
    	distributor.add(new Counter("ktf2", 1));
    	router.add("KTF", distributor);

    	distributor = new Distributor();
    	distributor.add(new Counter("lgt1", 3));
    	distributor.add(new Counter("lgt2", 2));
    	router.add("LGT", distributor);

   	
    	SpeedGun sg = new SpeedGun();
   
    	sg.start();
    	
    	// With limits 2 and 1, KTF yields ktf1, ktf2, ktf1 and then repeats, so the timing covers
    	// both lap resets and grants.
    	for(int i = 0; i < 1000000; i++)
    	{
    		router.next("KTF");    		
    	}
    	
    	sg.stop();
    	Util.log("time=" + sg.getRunningTime());
    }
}
