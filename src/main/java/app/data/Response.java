/*
 * Carries a parsed JSON status flag and error list, and turns them into a success check or a
 * message for display.
 */
package app.data;

import android.text.TextUtils;

import com.dravedex.guias.alpelupe.model.MyApplication;
import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Response
{
	@SerializedName("status")
	public boolean success;

	@SerializedName("errors")
	public List<ApiError> errors = new ArrayList<>();

	/**
	 * Returns null when the response or its error list is null. Otherwise it returns the first
	 * non-empty message, or the app's connection_error string when no entry has one, which
	 * includes an empty list.
	 */
	public static String getErrorMessage(Response response)
	{
		String result = null;

		if (response != null && response.errors != null)
		{
			for (ApiError error : response.errors)
			{
				if (!TextUtils.isEmpty(error.message))
				{
					result = error.message;
					break;
				}
			}

			if (TextUtils.isEmpty(result))
			{
				result = MyApplication.appContext.getString(R.string.connection_error);
			}
		}

		return result;
	}

	public static boolean isSuccess(Response response)
	{
		return (response != null && response.success);
	}
}
