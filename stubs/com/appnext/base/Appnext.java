// Stand-in for the ad SDK's entry point (the SDK is not served): init does nothing.
package com.appnext.base;

import android.content.Context;

public class Appnext {
    public static void init(Context context) {
    }
}
