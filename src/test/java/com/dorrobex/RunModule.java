/*
 * Runs any APICloud module by hand under Robolectric, doing the engine's part. main passes the
 * module class name through a system property and runs the single JUnit test; failures go to
 * standard error and set the exit code. The test builds a Context whose files and external cache
 * folders sit under run in the working directory. It then turns each line of standard input into
 * one jsmethod_ call and waits briefly for its first callback before reading the next line.
 */
package com.dorrobex;

import android.content.Context;
import android.content.ContextWrapper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example host: does the APICloud engine's part for the module class named by its argument. Each line
 * of standard input is one call, "method {json}"; every callback is printed as it comes. The module's
 * files folder (fs://) and external cache folder are run/files and run/cache under the working directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunModule {

	public static void main(String[] args) {
		// JUnitCore runs the class with no arguments of its own, so the class name reaches the
		// test through this property.
		System.setProperty("module", args[0]);
		Result result = JUnitCore.runClasses(RunModule.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		final File home = new File("run").getAbsoluteFile();
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public File getFilesDir() {
				return folder(new File(home, "files"));
			}

			@Override
			public File getExternalCacheDir() {
				return folder(new File(home, "cache"));
			}
		};
		UZWebView webView = new UZWebView(context);
		// The module class needs a public constructor taking a UZWebView and nothing else, since
		// getConstructor finds only public ones.
		Object module = Class.forName(System.getProperty("module")).getConstructor(UZWebView.class).newInstance(webView);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// The split happens only at the first run of whitespace, so the JSON may hold spaces:
			// "upload {a: 1, b: 2}" gives upload and "{a: 1, b: 2}". A bare method name gets {}.
			final String[] call = line.trim().split("\\s+", 2);
			// Each line gets a fresh semaphore, so a late callback from an earlier call releases
			// that call's semaphore, not this one.
			final Semaphore answered = new Semaphore(0);
			UZModuleContext moduleContext = new UZModuleContext(webView, new JSONObject(call.length > 1 ? call[1] : "{}"),
					new UZModuleContext.Callback() {
						@Override
						public void onCallback(JSONObject ret, JSONObject err, boolean delete) {
							System.out.println(call[0] + ": ret " + ret + ", err " + err + ", delete " + delete);
							answered.release();
						}
					});
			System.out.println("> " + line.trim());
			// A module without a matching jsmethod_ method throws NoSuchMethodException here and
			// ends the run.
			module.getClass().getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module, moduleContext);
			// Only the first callback is waited for, and later ones still print whenever they
			// come.
			if (!answered.tryAcquire(5, TimeUnit.SECONDS)) {
				System.out.println(call[0] + ": no callback");
			}
		}
	}

	/**
	 * The result of mkdirs is not checked, so a folder that already exists is returned as it is.
	 */
	private static File folder(File folder) {
		folder.mkdirs();
		return folder;
	}
}
