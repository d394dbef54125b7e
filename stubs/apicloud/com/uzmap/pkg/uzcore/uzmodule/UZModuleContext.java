// Stand-in for the APICloud app engine's call context: one script call's JSON parameters, and the
// way back to the caller, handed to the Callback given by whoever makes the call.
package com.uzmap.pkg.uzcore.uzmodule;

import java.io.File;

import org.json.JSONObject;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModuleContext {
	public interface Callback {
		void onCallback(JSONObject ret, JSONObject err, boolean delete);
	}

	private final UZWebView mWebView;
	private final JSONObject mParams;
	private final Callback mCallback;

	public UZModuleContext(UZWebView webView, JSONObject params, Callback callback) {
		mWebView = webView;
		mParams = params;
		mCallback = callback;
	}

	public String optString(String name) {
		return mParams.optString(name);
	}

	public JSONObject optJSONObject(String name) {
		return mParams.optJSONObject(name);
	}

	/** fs://name is that file in the app's files folder; any other path stays as it is. */
	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return new File(mWebView.getContext().getFilesDir(), path.substring(5)).getPath();
		}
		return path;
	}

	public void success(JSONObject ret, boolean delete) {
		mCallback.onCallback(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		mCallback.onCallback(ret, err, delete);
	}
}
