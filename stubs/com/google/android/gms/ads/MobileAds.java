// Stand-in for the ads SDK's MobileAds: an ad service is not rebuilt here, so there is nothing to
// set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
