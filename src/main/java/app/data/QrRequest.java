/*
 * A request to the qr service carrying one scanned code under the "qr" key. getUrl builds the URL
 * through the inherited buildUri, and the reply is parsed as a SyncResponse.
 */
package app.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class QrRequest extends AppBaseComponent {

	@SerializedName("qr")
	public String qrCode;

	public QrRequest(String qrCode) {
		this.qrCode = qrCode;
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public int getRequestType() {
		return 0;
	}

	@Override
	public Class getResponseClass() {
		return SyncResponse.class;
	}

	@Override
	public String getUrl() {
		return buildUri("qr").build().toString();
	}
}
