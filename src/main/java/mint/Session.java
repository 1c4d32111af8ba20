package mint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session-wide logging of views.
 */
class Session {

	/**
	 * Saves a "view" event naming the shown screen, with the developer's fields.
	 */
	static void logView(String name, HashMap<String, Object> extra) {
		// An anonymous subclass, since BaseEvent is abstract; the byte is named through
		// EventNames.
		BaseEvent view = new BaseEvent((byte) 8, extra) {};
		JSONObject json = view.newJson();
		try {
			json.put("current", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Saved for a later send, not sent now.
		Storage.save(json.toString() + Settings.getSuffix(view.type));
	}
}
