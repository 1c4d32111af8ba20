package mint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread per holder; tasks submitted to it run in order.
 */
class ExecutorHolder {

	/**
	 * Each holder has its own thread; tasks of two holders are not ordered against each other.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	ExecutorService getExecutor() {
		return executor;
	}
}
