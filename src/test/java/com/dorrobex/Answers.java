package com.dorrobex;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Makes one script call's context, as the engine does, and collects its callbacks as {ret, err}. */
public class Answers implements UZModuleContext.Callback {
	/**
	 * Unbounded, so add never blocks the thread that calls back; each entry is {ret, err}, and err
	 * is null on success.
	 */
	private final BlockingQueue<JSONObject[]> answers = new LinkedBlockingQueue<JSONObject[]>();

	public static UZModuleContext call(UZWebView webView, String json, Answers answers) throws JSONException {
		return new UZModuleContext(webView, new JSONObject(json), answers);
	}

	@Override
	public void onCallback(JSONObject ret, JSONObject err, boolean delete) {
		// The delete flag is dropped.
		answers.add(new JSONObject[] {ret, err});
	}

	/** The next callback's {ret, err}, or null when none comes within 20 seconds. */
	public JSONObject[] next() throws InterruptedException {
		return answers.poll(20, TimeUnit.SECONDS);
	}
}
