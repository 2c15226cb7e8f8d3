/* Stand-in for the Google Mobile Ads SDK's AdRequest: carries nothing, since no ad is ever served. */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
