package mint;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Runtime state: open transactions, the files directory, the last activity and the intervals.
 */
class Settings2 {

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
			ArrayList<DefaultTransactionEvent> all = new ArrayList<DefaultTransactionEvent>();
			for (Object t : values()) {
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
