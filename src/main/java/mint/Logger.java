/*
 * Writes messages to the Android log under the Mint tag. Null messages are dropped, and info
 * messages appear only when Config.debug is set.
 */
package mint;

import android.util.Log;

public class Logger {
    
    public static void logInfo(String aMessage){
        if (!Config.debug) {
            return;
        }
        
        if(aMessage != null){
            Log.i("Mint", aMessage);
        }
    }
    
    public static void logWarning(String aMessage){
        if(aMessage != null){
            Log.w("Mint", aMessage);
        }
    }
    
    public static void logError(String aMessage){
        if(aMessage != null){
            Log.e("Mint", aMessage);
        }   
    }
}
