package mint;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session start ("ping", sent) and session end ("gnip", saved) events.
 */
class Article extends BaseEvent {

	private Article(byte type) {
		super(type, null);
	}

	/**
	 * Starts a new session id; the event belongs to the new session.
	 */
	static Article sessionStart() {
		BaseEvent.sessionId = UUID.randomUUID().toString();
		return new Article((byte) 2);
	}

	/**
	 * Ends the earlier session at its last saved time.
	 *
	 * @param context - accepted but not needed to build the event
	 * @param tsSec - last saved time of that session in UTC seconds
	 * @param sessionId - id of that session
	 */
	static Article sessionEnd(Context context, long tsSec, String sessionId) {
		Article event = new Article((byte) 3);
		event.timestamp = tsSec * 1000L;
		event.endedSessionId = sessionId;
		return event;
	}

	void save() {
		Storage.save(buildPayload());
	}

	void send(boolean saveOnFail) {
		NetSender.sendAsync(buildPayload(), saveOnFail);
	}

	String buildPayload() {
		JSONObject json = newJson();
		if (endedSessionId != null) {
			try {
				json.put("session_id", endedSessionId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString() + Settings.getSuffix(type);
	}

	private String endedSessionId;
}
