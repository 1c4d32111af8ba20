package mint;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * <br> This brings support for sending data to mint </br>
 */
class NetSender {

	/**
	 * checks how many tokens are in the payload
	 */
	private static int countTokens(final String payload) {

		// Matches tokens shaped like {^digits^lowercase^digits}; each match counts once.
		Pattern tokensPattern = Pattern.compile("\\{\\^[0-9]+?\\^[a-z]+?\\^[0-9]+?\\}");
		Matcher tokensMatcher = tokensPattern.matcher(payload);
		int count = 0;
		while (tokensMatcher.find())
			++count;
		return count;
	}

	/**
	 * checks how many marker is in the payload
	 */
	private static int countMarkers(final String payload) {

		// Counts "^name^" markers, where name is the event name for type byte 0.
		Pattern marker = Pattern.compile("\\^" + EventNames.eventName((byte) 0)
				+ "\\^");
		Matcher markerMatcher = marker.matcher(payload);
		int count = 0;
		while (markerMatcher.find())
			++count;
		return count;
	}

	/**
	 * Runs send on the shared executor with a null url, so the URL is derived from the payload or
	 * HEC settings.
	 */
	public static void sendAsync(final String payload, final boolean addToCacheOnFail) {
		executor.getExecutor().submit(new Runnable() {

			@Override
			public void run() {
				send(null, payload, addToCacheOnFail);
			}
		});
	}

	/**
	 * <br>Sends the gzipped payload and records the result in a NetSenderResponse</br>
	 * 
	 * @param url - URL to send the payload to; ignored when HEC is used, built from the payload when null
	 * @param payload - the data to send
	 * @param invokeSavingOnFail - saves the payload to the device when sending fails with an exception
	 */	

	public static synchronized NetSenderResponse send(final String url, final String payload, final boolean invokeSavingOnFail) {
		// Opt-out short-circuits before any callback or logging; the returned response carries no
		// payload.
		if (Settings.optOut) {
			NetSenderResponse respons = new NetSenderResponse(url, null);
			respons.setSendSuccessfully(false);
			respons.setException(new Exception("User has opt out from logging data!"));
			return respons;
		}		
		
		String localUrl = url;
		ByteArrayOutputStream compress = null;
		GZIPOutputStream gzip = null;
		NetSenderResponse response = new NetSenderResponse(localUrl, payload);
		
		// A null payload is reported through the callback and returned without any network call.
		if (payload == null) {
			Exception ex = new IllegalArgumentException("null data!");
			response.setException(ex);
			if (Config.sendCallback != null)
				Config.sendCallback.onResponse(response);
			Logger.logInfo(response.toString());
			return response;
		}
		//check if splunk HEC is used and generate correct url endpoint
		if (Settings.useHec)
			localUrl = EndpointBuilder.getUrl();
		else {
			//it`s only neccessary to obtain url endpoint when url is not set by the user and
			//data is send trough normal token
			if (localUrl == null) {
				int tokenCount = countTokens(payload);
				int markerCount = 0;
				//check if payload has any transactions in it
				if (tokenCount > 0) 
					markerCount = countMarkers(payload);
				// Example: 5 tokens including 2 markers gives base + "2/3".
				localUrl = EndpointBuilder.getIndexedUrl(markerCount, tokenCount - markerCount);
			}
		}
		response.setUrl(localUrl);
		Logger.logInfo("NetSender: Sending data to url: " + localUrl);

		try {
			final URL url_ = new URL(localUrl);		

			final HttpURLConnection urlConnection = (HttpURLConnection) url_.openConnection();
			// Read and connect each time out after 10 seconds.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);			
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			if(urlConnection instanceof HttpsURLConnection) ((HttpsURLConnection)urlConnection).setRequestMethod("POST");
			else urlConnection.setRequestMethod("POST");	

			if (Settings.useHec) {
				//set encoding
				urlConnection.setRequestProperty("Content-Encoding", "gzip");
				//Set authentication
				urlConnection.setRequestProperty("Authorization", "Splunk " + Settings.hecToken);
			} else {
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setRequestProperty("Content-Type", "application/x-gzip");			
			}
			
			compress = new ByteArrayOutputStream();
			//gzip the payload with the highest compression level
			gzip = new GZIPOutputStream(compress) {{def.setLevel(Deflater.BEST_COMPRESSION);}};
			gzip.write(payload.getBytes());
			// Closing finishes the gzip trailer; the buffer is incomplete until then.
			gzip.close();

			final OutputStream out = urlConnection.getOutputStream();
			out.write(compress.toByteArray());
			out.close();

			// await the server response
			final int responseCode = urlConnection.getResponseCode();
			response.setResponseCode(responseCode);
			// Any code below 400 counts as success and its body is read line by line, so line
			// breaks are dropped.
			if (responseCode < 400) {				
				final StringBuilder sb = new StringBuilder();
				String line;
				final BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				while ((line = br.readLine()) != null)
					sb.append(line);
				final String json = sb.toString();
				response.setServerResponse(json);
				response.setSendSuccessfully(true);				
			} else {
				Exception ex = new Exception(urlConnection.getResponseMessage());
				response.setException(ex);
			}
		} catch (Exception e) {
			final String msg = "NetSender: Transmitting Exception " + e.getMessage();
			Logger.logError(msg);
			if (Config.debug) 
				e.printStackTrace();
			// Code 0 marks a failure with no HTTP status, such as a connection error.
			response.setResponseCode(0);
			response.setException(e);
			if (Config.sendCallback != null)
				Config.sendCallback.onResponse(response);
			if (invokeSavingOnFail) {
				Logger.logWarning("NetSender: Couldn't send data, saving...");
				// Only exceptions trigger saving; HTTP error codes never do.
				Storage.save(payload);
			}
			return response;
		} finally {
			if (compress != null) {
				// Closing the already closed streams again is harmless; failures are ignored.
				try {compress.close();} catch (IOException ex) {/*ignore*/}
			}
			if (gzip != null) {
				try {gzip.close();} catch (IOException ex) {/*ignore*/}
			}
		}
		if (Config.sendCallback != null)
			Config.sendCallback.onResponse(response);
		return response;
	}
	

	// executor
	private final static ExecutorHolder executor = new ExecutorHolder();
}
