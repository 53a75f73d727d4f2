/*
 * Thread meant to run at shutdown: it asks a Statex to stop, then checks once a second until that
 * loop reports STOP or the waiting limit passes, so it can return up to about a second after the
 * limit.
 */
package bririvio.template;

import bririvio.util.Util;

public class ShutdownHooker extends Thread{
    Statex process = null;
    long max_waiting_time = 0;
    public ShutdownHooker(Statex proc, int max_waiting_seconds){
        process = proc;
        // A negative product, e.g. -1 second giving -1000, falls back to 10000 ms.
        max_waiting_time = max_waiting_seconds * 1000;
        if(max_waiting_time  < 0) max_waiting_time = 10000;         
    }
    public void run(){
        try{
            long time = System.currentTimeMillis();
            process.setStatus(Statex.REQUEST_STOP);
            while(true){
                if(process.getStatus() == Statex.STOP) return;
                Util.sleep(1000);
                if(System.currentTimeMillis() - time > max_waiting_time) return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
