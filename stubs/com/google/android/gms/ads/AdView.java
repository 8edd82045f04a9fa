// Stand-in for the Google Mobile Ads SDK's banner (an ad service, not rebuilt): a plain view
// that shows its layout background and only logs the requests it is given. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner ad requested");
	}
}
