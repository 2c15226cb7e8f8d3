/* Stand-in for the Google Mobile Ads SDK's NativeExpressAdView: no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
