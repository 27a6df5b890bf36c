// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid): a token made once per
// install, kept in the app's SharedPreferences; a new token is announced to the app's
// com.google.firebase.INSTANCE_ID_EVENT service.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Makes the token at once and never returns null; the real getToken may return null until a
     * token is fetched.
     */
    public synchronized String getToken() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
            Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
            }
        }
        return token;
    }
}
