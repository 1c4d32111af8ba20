package mint;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash report: the stack trace of an exception, sent at once.
 */
class Report extends BaseEvent {

	/**
	 * @param type - event type, 0 for an error
	 * @param stacktrace - printed stack trace of the exception
	 * @param unhandled - 1 when the exception was not caught by the app
	 * @param customEventFields - fields added by the developer
	 */
	public Report(byte type, String stacktrace, byte unhandled, HashMap<String, Object> customEventFields) {
		super(type, customEventFields);
		this.stacktrace = stacktrace;
		this.unhandled = unhandled;
	}

	String getReportId() {
		return reportId;
	}

	/**
	 * Sends in the background; the payload is saved when the connection fails and saveOnFail is set.
	 */
	void send(boolean saveOnFail) {
		NetSender.sendAsync(buildPayload(), saveOnFail);
	}

	String buildPayload() {
		JSONObject json = newJson();
		try {
			json.put("report_id", reportId);
			json.put("stacktrace", stacktrace);
			// Stored as a byte but sent as a JSON boolean; any value other than 1 is false.
			json.put("unhandled", unhandled == 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The suffix is named from this report's type, as for every other event.
		return json.toString() + Settings.getSuffix(type);
	}

	/**
	 * One id per report object; sending the same report twice repeats the id.
	 */
	private final String reportId = UUID.randomUUID().toString();

	private final String stacktrace;

	private final byte unhandled;
}
