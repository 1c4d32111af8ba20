/*
 * Captures an uncaught throwable's stack trace into a Report, sends one RequestEvent per stored
 * transaction carrying the report id, then sends the report and hands the throwable to the wrapped
 * handler.
 */
package mint;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Intercepts uncaught Java exceptions and errors, reports them to Mint and
 * then passes them on to the previous handler.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		Report r = new Report((byte) 0,
				w.toString(), (byte) 1, null);
		for (DefaultTransactionEvent k : Settings.transactions.getAll()) {
			new RequestEvent(k, (byte) 1,
					r.getReportId(), null).send();
		}
		r.send(true);
		FileLog.append(String.valueOf(r.getReportId()));
		FileLog.flush();
		PingManager.requestForcePingOnNextStart();

		SendCallback callback = Config.sendCallback;
		if (null != callback) {
			final Exception ex = new Exception(e);
			callback.onError(ex);
		}

		// wait for 3 sec
		try {
			// The pause gives queued work, such as the ping flag file written on another thread,
			// time to run before control passes on.
			Thread.sleep(3000L);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}

		// The constructor argument must be non-null, or this call throws.
		defaultHandler.uncaughtException(thread, e);
	}

}
