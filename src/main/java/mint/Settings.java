package mint;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Account settings, the token that ends each payload, and the runtime state: open transactions,
 * the files directory, the last activity and the intervals.
 */
class Settings {

	/**
	 * Application id, a path segment of the regional endpoint.
	 */
	static String appId;

	/**
	 * When set, NetSender sends nothing.
	 */
	static boolean optOut;

	/**
	 * Send to the URL as given, with the HEC token, instead of the indexed endpoint.
	 */
	static boolean useHec;

	static String hecToken;

	/**
	 * Token ending a payload, {^1^name^seconds}, with the event name of the type and the current
	 * UTC time in seconds; NetSender counts these tokens to index the endpoint.
	 */
	static String getSuffix(byte type) {
		// Integer division drops the milliseconds: 1700000999 ms gives 1700000 s.
		return "{^1^" + EventNames.eventName(type) + "^" + System.currentTimeMillis() / 1000L + "}";
	}

	/**
	 * Open transactions by transaction id.
	 */
	static final Transactions transactions = new Transactions();

	/**
	 * Directory holding saved payloads, the crash log and the forced-ping flag.
	 */
	static String filesPath;

	static String lastActivityName;

	static class Transactions extends ObjectMap {

		/**
		 * Every value must be a DefaultTransactionEvent.
		 */
		Collection<DefaultTransactionEvent> getAll() {
			// A new list each call, so callers can change it without touching the map.
			ArrayList<DefaultTransactionEvent> all = new ArrayList<DefaultTransactionEvent>();
			for (Object t : values()) {
				// A value of another type makes this cast throw ClassCastException.
				all.add((DefaultTransactionEvent) t);
			}
			return all;
		}
	}

	static class Intervals {

		/**
		 * Seconds after a ping during which no other ping is due.
		 */
		static Integer pingTimeout = 60;
	}
}
