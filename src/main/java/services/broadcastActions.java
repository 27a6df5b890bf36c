/*
 * Receives player control broadcasts and forwards them to the app's audio service, but only while
 * AppHelper holds an activity. The stop and play-pause action strings map straight to the matching
 * service calls. Any other action toggles playback and is also relayed in-app and to PlayerDialog,
 * and a broadcast without an action cancels the player notification if the service is bound.
 */
package services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ir.farahang.sorna.R;

import main.application;
import main.PlayerDialog;
import main.AppHelper;

public class broadcastActions extends BroadcastReceiver {
    public broadcastActions() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppHelper.getInstance().getActivity() != null)
        {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(context.getString(R.string.stopAudio))) {
                    application.audioService.stopAudio();
                } else if (intent.getAction().equals(context.getString(R.string.playPauseAudio))) {
                    application.audioService.playPause();
                } else {
                    application.audioService.playPause();
                    // setAction replaces the "playerNotificationAction" given to the constructor,
                    // so local receivers get the received action string itself.
                    LocalBroadcastManager.getInstance(AppHelper.getInstance().getActivity()).sendBroadcast(new Intent("playerNotificationAction").setAction(intent.getAction()));
                    PlayerDialog.getInstance().handleActions(context, intent.getAction());
                }
            } else if (application.isServiceBound) {
                application.audioService.cancelNotifPlayer();
            }
        }
    }
}
