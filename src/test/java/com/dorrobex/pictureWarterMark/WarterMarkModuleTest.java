/*
 * Tests WarterMarkModule under Robolectric with native graphics. Before each test, two solid PNGs
 * are written to the files folder: a 200x100 blue photo and a 20x10 red logo. Calls go through
 * jsmethod_ methods with contexts from Answers, and each result is read from the next callback.
 * mark answers status false when no getPictureSize came before it, so markPhoto calls
 * getPictureSize first; the tests then inspect the saved JPEG's size and pixels and the effect of
 * clearCache.
 */
package com.dorrobex.pictureWarterMark;

import static com.dorrobex.Answers.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dorrobex.Answers;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarterMarkModuleTest {
	private Application app;
	private UZWebView webView;
	private WarterMarkModule module;
	private Answers answers = new Answers();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		webView = new UZWebView(app);
		module = new WarterMarkModule(webView);
		save(200, 100, Color.BLUE, "photo.png");
		save(20, 10, Color.RED, "logo.png");
	}

	private void save(int w, int h, int color, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private JSONObject markPhoto() throws Exception {
		module.jsmethod_getPictureSize(call(webView, "{path: 'fs://photo.png'}", answers));
		// The size answer is not used here; only the call matters, because it must come before
		// mark.
		answers.next();
		module.jsmethod_mark(call(webView, "{watermark: {text: 'WW', textAttribute: {point: {x: 110, y: 40},"
				+ " textSize: 40, textColor: '#0F0'}, rect: {x: 10, y: 10, w: 40, h: 20}, image: 'fs://logo.png'}}", answers));
		return answers.next()[0];
	}

	@Test
	public void getPictureSizeAnswersWidthAndHeight() throws Exception {
		module.jsmethod_getPictureSize(call(webView, "{path: 'fs://photo.png'}", answers));
		JSONObject ret = answers.next()[0];
		assertEquals(200, ret.getInt("w"));
		assertEquals(100, ret.getInt("h"));
	}

	@Test
	public void markStampsImageInRectAndTextAtPoint() throws Exception {
		JSONObject ret = markPhoto();
		assertTrue(ret.getBoolean("status"));
		File marked = new File(ret.getString("path"));
		assertEquals(new File(app.getExternalCacheDir(), "wartermark"), marked.getParentFile());
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(marked.getPath(), options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(200, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight());
		// The rect is scaled by display density. (30, 20) is the middle of the 40x20 rect at (10,
		// 10), so it must be the logo's red. (55, 35) lies past the rect's right and bottom edges
		// (50, 30), so it must still be the photo's blue.
		float density = Resources.getSystem().getDisplayMetrics().density;
		assertTrue(isNear(Color.RED, bitmap.getPixel((int) (30 * density), (int) (20 * density))));
		assertTrue(isNear(Color.BLUE, bitmap.getPixel((int) (55 * density), (int) (35 * density))));
		int green = 0;
		// Every green pixel must lie at or beyond the text point (110, 40) in raw pixels, and more
		// than 50 must be found for the text to count as drawn.
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				if (isNear(Color.GREEN, bitmap.getPixel(x, y))) {
					assertTrue(x >= 110 && y >= 40);
					green++;
				}
			}
		}
		assertTrue(green > 50);
	}

	/**
	 * Each channel may differ by up to 59, which leaves room for the colour shifts that JPEG
	 * compression causes.
	 */
	private static boolean isNear(int expected, int pixel) {
		return Math.abs(Color.red(expected) - Color.red(pixel)) < 60 && Math.abs(Color.green(expected) - Color.green(pixel)) < 60
				&& Math.abs(Color.blue(expected) - Color.blue(pixel)) < 60;
	}

	@Test
	public void markBeforeAnyPictureAnswersFalse() throws Exception {
		module.jsmethod_mark(call(webView, "{watermark: {text: 'WW'}}", answers));
		JSONObject ret = answers.next()[0];
		assertFalse(ret.getBoolean("status"));
		assertFalse(ret.has("path"));
	}

	@Test
	public void clearCacheEmptiesTheFolder() throws Exception {
		File folder = new File(markPhoto().getString("path")).getParentFile();
		module.jsmethod_clearCache(call(webView, "{}", answers));
		// The folder is polled up to 100 times at 50 ms, five seconds in all, because it may still
		// hold files when the callback arrives.
		for (int i = 0; i < 100 && folder.list().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, folder.list().length);
	}
}
