/*
 * Receives send responses, errors and events; NetSender calls onResponse.
 */
package mint;

public interface SendCallback {

	void onResponse(NetSenderResponse response);
	
	void onError(Exception e);
	
	void onEvent(Event event);
}
