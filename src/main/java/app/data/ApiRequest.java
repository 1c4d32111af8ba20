/*
 * Base for server requests. Subclasses supply the JSON body, request type, response class and URL,
 * and can build that URL with buildUri. buildUri serializes the whole object through Gson, so each
 * non-transient field of a subclass becomes a query parameter under its SerializedName key. It
 * then appends the key, OS code, version and language.
 */
package app.data;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dravedex.guias.descubremurcia.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppContext;
import config.ServerConfig;

public abstract class ApiRequest {

	@SerializedName("keyapp")
	public String apiKey = "YOUR_API_KEY";
	@SerializedName("ver")
	public String appVersion = AppContext.getVersionName();
	@SerializedName("ln")
	public String language;

	public ApiRequest() {
		// Read at construction, so the context behind AppContext must be ready before any request
		// object is created.
		this.language = loadLanguage();
	}

	private String loadLanguage() {
		return AppContext.getContext().getString(R.string.language);
	}

	public abstract JSONObject toJson();

	public abstract int getRequestType();

	public abstract Class getResponseClass();

	public abstract String getUrl();

	public Uri.Builder buildUri(String service) {
		Uri apiUri = Uri.parse(ServerConfig.getServer("https://guides-api.example"));
		Uri.Builder builder = apiUri.buildUpon();
		builder.path("/admin/admin/api/" + service);

		try {
			Gson converter = new Gson();
			// Gson's default settings leave out fields holding null, so those fields add no query
			// parameter.
			String json = converter.toJson(this);
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = object.get(key);
				builder.appendQueryParameter(key, value.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		builder.appendQueryParameter("keyapp", apiKey);
		builder.appendQueryParameter("os", "2");
		builder.appendQueryParameter("ver", appVersion);
		builder.appendQueryParameter("ln", language);
		return builder;
	}
}
