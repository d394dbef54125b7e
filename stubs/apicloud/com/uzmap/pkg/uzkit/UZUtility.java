// Stand-in for the APICloud app engine's utility class, with the members the modules call.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

	public static InputStream guessInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}

	public static int dipToPix(int dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** #RGB or #RRGGBB, opaque. */
	public static int parseCssColor(String css) {
		String hex = css.substring(1);
		if (hex.length() == 3) {
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		}
		return 0xFF000000 | Integer.parseInt(hex, 16);
	}

	/** The decoded picture, or null when the file is missing or no picture. */
	public static Bitmap getLocalImage(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
