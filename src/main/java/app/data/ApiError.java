/*
 * Holds one error entry of a JSON response, as read by Gson.
 */
package app.data;

import com.google.gson.annotations.SerializedName;

public class ApiError
{
	@SerializedName("error")
	public String error;

	@SerializedName("msg")
	public String message;

	@SerializedName("reason")
	public String reason;
}
