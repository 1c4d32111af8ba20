/*
 * Decides whether a ping is due, using a last-ping time in the "Mint" shared preferences and a
 * flag file under Settings.filesPath. requestForcePingOnNextStart creates the flag through the
 * executor holder, and shouldSendPing deletes it through the same holder. A pending flag forces
 * one ping regardless of timing.
 */
package mint;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Utility class for keeping track of pings
 */
class PingManager {

	
	private static final ExecutorHolder executor = new ExecutorHolder();

	protected synchronized static long getLastPingTime(Context context) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("Mint", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getLong("LASTPINGTIME", 0);
			}
		}
		return 0;
	}
	
	protected static void requestForcePingOnNextStart(){
		executor.getExecutor().submit(new Runnable() {
		    @Override
		    public void run() {
		    	File flag = new File(Settings.filesPath + "/.setForceSendPingOnNextStart");
				if (!flag.exists()) {
					try {
						flag.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		    }
		});
	}

	protected synchronized static void saveLastPingTime(Context context) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("Mint", Context.MODE_PRIVATE);
			if (prefs != null) {
				long time = System.currentTimeMillis();
				prefs.edit().putLong("LASTPINGTIME", time).apply();
			}
		}
	}

	protected static boolean shouldSendPing(Context context) {
		Future<Boolean> flagTask = executor.getExecutor().submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				File flag = new File(Settings.filesPath + "/.setForceSendPingOnNextStart");
				if (flag.exists()) {
					flag.delete();
					return true;
				} else {
					return false;
				}
			}
		});
		boolean shouldSendPingBuffFlag = false;
		try {
			// Blocks until the flag check finishes. An interrupt or a task failure leaves the flag
			// false and falls back to the time check.
			shouldSendPingBuffFlag = flagTask.get();
		} catch (InterruptedException | ExecutionException e) {

		}
		if(shouldSendPingBuffFlag)
		{
			return shouldSendPingBuffFlag;
		}
		boolean shouldSendPing = true;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("Mint", Context.MODE_PRIVATE);
			if (prefs != null) {
				long lastPing = prefs.getLong("LASTPINGTIME", 0);
				// Example: with pingTimeout 60 and a last ping 30,000 ms ago, 30000 <= 60000, so
				// no ping is sent.
				if (System.currentTimeMillis() - lastPing <= Settings.Intervals.pingTimeout.intValue() * 1000) {
					shouldSendPing = false;
				}
				if (shouldSendPing) {
					
					// Recording the time here means a second call within the timeout returns
					// false, so only the first caller sends.
					saveLastPingTime(context);
				}
			}
		}
		return shouldSendPing;
	}
}
