// Stand-in for the mobile ads service's ad request: the service can't be had here, so a request
// carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
