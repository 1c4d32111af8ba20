/*
 * Builds the send endpoint into one static buffer shared by every instance; the static getters
 * read it and return an empty string until a builder has been constructed.
 */
package mint;

class EndpointBuilder {

	public EndpointBuilder(final String url, String localDomain, final String tenant) {
		// Each new builder replaces the buffer, so the previously built endpoint is discarded.
		EndpointBuilder.buffer = new StringBuffer();
		buildUrl(url, tenant);
	}
	
	/**
	 * When both url and tenant are null, nothing is appended and the buffer stays empty.
	 */
	private synchronized void buildUrl(final String url, final String tenant) {		
		//generate regional url
		if (url == null && tenant != null) {			
			buffer.append("https://");
			buffer.append(tenant);
			buffer.append(".api.splkmobile.com/");
			buffer.append("1.0");
			buffer.append("/");
			buffer.append(tenant);
			buffer.append("/");
			buffer.append(Settings.appId);
			buffer.append("/");
		} else if (url != null) {
			//use the given url as it is
			buffer.append(url);
			Config.setUrl(url);
		} 
	}
	
	public static synchronized String getUrl() {
		if (buffer != null) {
			return buffer.toString();
		}
		return "";
	}
	
	public static synchronized String getIndexedUrl(final int current, int last) {
		if (buffer != null) {
			// For current 2 and last 3, the result is the built base followed by "2/3".
			return buffer.toString() + String.valueOf(current) + "/" + String.valueOf(last);
		}
		return "";
	}
	
	private static volatile StringBuffer buffer;
}
