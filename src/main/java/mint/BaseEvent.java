package mint;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every event: its type, creation time and the fields the developer added.
 */
abstract class BaseEvent {

	/**
	 * Id of the current session; a session start replaces it.
	 */
	static String sessionId = UUID.randomUUID().toString();

	protected BaseEvent(byte type, HashMap<String, Object> customFields) {
		this.type = type;
		this.customFields = customFields;
		// Creation time in milliseconds; sessionEnd overwrites it with the ended session's time.
		this.timestamp = System.currentTimeMillis();
	}

	static String getSessionId() {
		return sessionId;
	}

	/**
	 * Base payload: type name, timestamp, session id, the open transactions and the custom
	 * fields when there are any.
	 */
	JSONObject newJson() {
		JSONObject json = new JSONObject();
		// A JSON error stops filling at that field; the object is still returned with the fields
		// put so far.
		try {
			json.put("type", EventNames.eventName(type));
			json.put("timestamp", timestamp);
			json.put("session_id", getSessionId());
			JSONArray transactions = new JSONArray();
			// Every open transaction goes into every payload, read when the payload is built, not
			// when the event was created.
			for (DefaultTransactionEvent t : Settings.transactions.getAll()) {
				transactions.put(t.toJson());
			}
			json.put("transactions", transactions);
			// Without custom fields the extra_data key is left out.
			if (customFields != null)
				json.put("extra_data", new JSONObject(customFields));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Event type, named by EventNames
	 */
	protected byte type;

	/**
	 * Creation time in milliseconds
	 */
	protected long timestamp;

	/**
	 * Fields added by the developer, may be null
	 */
	protected HashMap<String, Object> customFields;
}
