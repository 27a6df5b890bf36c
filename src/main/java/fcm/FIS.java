/*
 * Receives each refreshed Firebase messaging token and starts the registerOnServer service with it
 * in the "fcmToken" extra, which sends it to the server.
 */
package fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FIS extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        startService(new Intent(this,registerOnServer.class).putExtra("fcmToken",fcmToken));
    }

}
