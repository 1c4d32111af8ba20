package mint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

abstract class TransactionEvent extends BaseEvent {

	/**
	 * <br>Creates the basic transaction event with the given 
	 * transaction id and transaction name</br>
	 * 
	 * @param transactionId - id of the current transaction
	 * @param transactionName - name of the current transaction
	 * @param type - type of event in a byte format
	 * @param customEventFields - custom event fields created for current transaction event
	 */
	protected TransactionEvent(final String transactionId, final String transactionName, final byte type, final HashMap<String, Object> customEventFields) {
		super(type, customEventFields);
		this.transactionId = transactionId;
		this.transactionName = transactionName;
	}
	
	/**
	 * Base JSON from newJson plus the transaction name and id.
	 */
	public JSONObject toBaseJson() {
		return addFields(newJson());		
	}
	
	JSONObject addFields(JSONObject json) {
		try {
			json.put("tr_name", transactionName);			
			json.put("transaction_id", transactionId);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Same two fields on a fresh JSONObject, used as an entry of the "transactions" array.
	 */
	public JSONObject toJson() {
		return addFields(new JSONObject());
	}

	/**
	 * name of the transaction
	 */
	protected String transactionName = "";
	
	/**
	 * id of the transaction
	 */
	protected String transactionId = "";


	
}
