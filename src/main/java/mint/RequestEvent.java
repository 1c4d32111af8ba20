package mint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This event ends a transaction with a status, a reason and the 
 * duration measured locally since the parent event was created
 *  
 */
class RequestEvent extends TransactionEvent {
		
	/**
	 * <br>Creates the basic instance of RequestEvent with all of his fields set</br>
	 * 
	 * @param parent - transaction to which this event refers
	 * @param status - result status of the request event
	 * @param reason - reason for how this transaction ended, "NA" when null or empty
	 * @param customEventFields - fields added by the developer
	 */
	public RequestEvent(final TransactionEvent parent, byte status, final String reason, final HashMap<String, Object> customEventFields) {
		// parent must be non-null; its id and name are copied so this event closes the same
		// transaction.
		super(parent.transactionId, parent.transactionName, (byte) 5, customEventFields);
		this.status = status;
		if (reason == null || reason.length() == 0)
			this.reason = "NA";
		else 
			this.reason = reason;
		// Duration is the gap between the two events' creation timestamps, e.g. 1500 minus 1000
		// gives 500 ms.
		this.durationMs = this.timestamp - parent.timestamp;
	}
	
	/**
	 * Requires a "transactions" array in json; if it is missing the JSONException is only printed.
	 */
	void addToTransactions(JSONObject json) {
		try {
			json.getJSONArray("transactions").put(toJson());		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void send() {
		String payload = buildPayload();
		// buildPayload never returns null, so the payload is always saved.
		if (payload != null)
			Storage.save(payload);		
	}


 	public String buildPayload() {
		JSONObject json = toBaseJson();
		try {			
			json.put("status", ResultNames.resultName(status));
			json.put("reason", reason);
			json.put("tr_duration", durationMs);
			// The event's own fields go both at top level and, through toJson, as an entry in
			// "transactions".
			addToTransactions(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Suffix always uses type 5, matching the type given to the superclass.
		return json.toString() + Settings.getSuffix((byte) 5);
	}

	/**
	 * Duration of the request
	 */
	protected long durationMs = 0;
	
	/**
	 * Result status of the request
	 */
	protected byte status = 1;
	
	/**
	 * String explanation of the request status
	 */
	protected String reason = "";
}
