/*
 * Stand-in for the ad service's request: ad services are not rebuilt here. The builder takes the
 * test devices the game names and builds a request that AdView ignores.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {
		/**
		 * The device id is ignored in this stub; the Google Mobile Ads builder records it, so ads
		 * served to that device are test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
