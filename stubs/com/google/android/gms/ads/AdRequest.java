// Stand-in for the Google Mobile Ads SDK's ad request (an ad service, not rebuilt).
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	public static class Builder {
		/**
		 * The location is dropped here, unlike in the SDK's builder.
		 */
		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
