// Stand-in for the ad network's ad request (no ad network here): built by its Builder, it carries
// nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    /** No fill: the network had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
