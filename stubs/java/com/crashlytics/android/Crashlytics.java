// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics): a kit handed to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
