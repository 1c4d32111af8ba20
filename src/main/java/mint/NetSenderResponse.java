package mint;

/**
 * NetSenderResponse instance contains all inforamtios that are returned from server which were
 * send to him
 * 
 */
public class NetSenderResponse {
	
	/**
	 * Boolean whether the sending of the data to the server was successful
	 */
	private Boolean sendSuccessfully;
	
	/**
	 * Response body returned by the server
	 */
	private String serverResponse;
	
	/**
	 * The location where the data was send too
	 */
	private String url;
	
	/**
	 * HTTP response code that server returns (200, 404 etc.)
	 */
	private int responseCode;
	
	/**
	 * Instance of exception that has occured uin the process of sending the data
	 */
	private Exception exception;
	
	/**
	 * Content of the data which was send to the server, 
	 * actual content of requests body send to the server
	 */
	private String data;
	
	/**
	 * Creates instance of NetSenderResponse object
	 * 
	 * @param url - place where the data will be send to
	 * @param data - content of data send to the server
	 */
	protected NetSenderResponse(final String url, final String data) {
		this.url = url;
		this.data = data;
		// Starts as false; only a response code below 400 sets it true.
		sendSuccessfully = false;
	}

	/**
	 * Reports whenever sending of the data was or wasn`t successful
	 * 
	 * @return {@code true} when data is successfully delivered to the server
	 * form this device
	 */
	public Boolean getSendSuccessfully() {
		// Boxed Boolean, but never null unless a setter is passed null.
		return sendSuccessfully;
	}

	/**
	 * Response that server sent back
	 * 
	 * @return response on http request that server sent back 
	 */
	public String getServerResponse() {
		return serverResponse;
	}

	/**
	 * Sets the exception that occurred while sending the data
	 * @param e
	 */
	protected void setException(Exception e) {
		// No public getter exists; the exception is seen only through toString.
		this.exception = e;
	}

	protected void setResponseCode(int responseCode) {
		// Stays 0 when opt-out, null payload or an exception prevented an HTTP status.
		this.responseCode = responseCode;
	}

	protected void setSendSuccessfully(Boolean sendSuccessfully) {
		this.sendSuccessfully = sendSuccessfully;
	}

	protected void setServerResponse(String serverResponse) {
		this.serverResponse = serverResponse;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public String toString() {
		// Includes the full payload, so logged output can be large.
		return "NetSenderResponse [exception=" + exception+ ", sendSuccessfully=" + sendSuccessfully+
				", serverResponse=" + serverResponse + ", data=" + data + 
				", url=" + url+ ", responseCode=" + responseCode + "]";
	}
	
	
}
