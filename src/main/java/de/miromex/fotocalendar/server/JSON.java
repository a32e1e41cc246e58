/*
 * Turns an HTTP response body into a JSONObject, logging the raw text and then a pretty-printed
 * form under the app's log tag.
 */
package de.miromex.fotocalendar.server;

import android.util.Log;

import de.miromex.fotocalendar.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON {

	public static JSONObject getJSON(HttpResponse resp) throws JSONException, IOException {

		String raw = EntityUtils.toString(resp.getEntity());
		Log.d(Constants.TAG, "RAW RESPONSE: " + raw);
		// Only the first JSON value is parsed, and a top-level array fails this cast with
		// ClassCastException.
		JSONObject json = (JSONObject) new JSONTokener(raw).nextValue();
		Log.d(Constants.TAG, "JSON RESPONSE: " + json.toString(2));

		return json;
	}

}
