// Stand-in for Fabric (io.fabric.sdk.android:fabric): starting the kits is only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "with " + context.getPackageName() + " " + Arrays.toString(kits));
    }
}
