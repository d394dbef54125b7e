// Stand-in for the APICloud app engine's web view, which loads the modules: it only carries the app's Context.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
	private final Context mContext;

	public UZWebView(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
