/*
 * Application class that runs once per process start: it sets the app font, starts and binds the
 * audio service, configures a shared Picasso instance and starts Crashlytics. The bound service
 * and a bound flag are kept in static fields so any code can reach the player; onLowMemory uses
 * them to stop playback.
 */
package main;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.OkHttpDownloader;

import customs.FontUtils;

import io.fabric.sdk.android.Fabric;

import services.audioManager;

public class application extends Application{

    /**
     * Static shared state: false until the binding succeeds and reset to false on disconnect,
     * while audioService keeps its last value.
     */
    public static boolean isServiceBound=false;
    public static audioManager audioService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // If the binder is not an audioManager.LocalBinder, the exception is swallowed and
                // isServiceBound stays false.
                audioService = ((audioManager.LocalBinder) service).getService();
                isServiceBound = true;
            }catch (Exception e){

            }

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The same font file is set for all four typeface families, so every default text style
        // uses it.
        FontUtils.setDefaultFont(this, "DEFAULT", "BYekan.ttf");
        FontUtils.setDefaultFont(this, "MONOSPACE", "BYekan.ttf");
        FontUtils.setDefaultFont(this, "SERIF", "BYekan.ttf");
        FontUtils.setDefaultFont(this, "SANS_SERIF", "BYekan.ttf");

        Intent playerIntent = new Intent(this, audioManager.class);
        // Starting the service before binding keeps it running on its own beyond the binding;
        // BIND_AUTO_CREATE creates it if it is not already up.
        startService(playerIntent);
        bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        Picasso.Builder builder = new Picasso.Builder(this);
        // A disk cache limit of Integer.MAX_VALUE bytes means the image cache has no practical
        // size cap.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        // setSingletonInstance must run before any other Picasso.with call, or it throws
        // IllegalStateException.
        Picasso.setSingletonInstance(built);

        Fabric.with(this, new Crashlytics());
    }

    @Override
    public void onLowMemory() {
        //stop audio if the audio service is bound
        if (application.isServiceBound){
            application.audioService.stopAudio();
        }
        super.onLowMemory();
    }

}
