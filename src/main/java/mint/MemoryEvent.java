/*
 * Holds three memory readings as strings and turns them into a JSON payload followed by a suffix
 * chosen by the event type; sending it means handing that payload to Storage.
 */
package mint;

import org.json.JSONException;
import org.json.JSONObject;

class MemoryEvent extends BaseEvent {

	public MemoryEvent(String level, String levelLast, String memAppTotal) {
		super((byte) 11, null);
		this.level = level;
		this.levelLast = levelLast;
		this.memAppTotal = memAppTotal;
	}

	/**
	 * <br>Creates new MemoryEvent event</br>
	 * 
	 * @param level - current memory level
	 * @param levelLast - previous memory level
	 * @param memAppTotal - total application memory
	 */
	public final static MemoryEvent create(final String level, final String levelLast, final String memAppTotal) {
		return new MemoryEvent(level, levelLast, memAppTotal);
	}

	public void send() {
		// No network request happens here; the payload is only saved to Storage.
		Storage.save(buildPayload());
	}

	public String buildPayload() {
		JSONObject json = newJson();
		// A JSONException is only printed, so the fields put before it remain and the payload is
		// still returned.
		try {
			json.put("level", level);
			json.put("levelLast", levelLast);
			json.put("memAppTotal", memAppTotal);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString() + Settings.getSuffix(type);
	}

	public String level;
	
	public String levelLast;
		
	public String memAppTotal;
	
}
