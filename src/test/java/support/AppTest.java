package support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import main.application;
import stubs.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test with the back-end stand-in listening.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() {
        BackendServer.start();
        // the phone's media info: every sound the app plays lasts three minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // a process of its own: the players' progress tasks (each loops while its player lasts) of earlier tests don't hold this one's
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Pauses the sound before a stop, so that no progress tick of the playing sound is left for a
     * player that is gone (a pending one then still finds it).
     */
    public static void pauseSound() {
        if (application.audioService.isPlaying())
            application.audioService.playPause();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pauses and stops the sound, so that its broadcasts arrive in this test rather than the next.
     * Then ends the threads of the request queues that the test's screens made: a request under
     * way is finished first, and its reply is left on the main looper, which is emptied before the
     * next test, so that no reply of this test reaches the screens or the service of the next.
     */
    @After
    public void stopSound() throws InterruptedException {
        if (application.audioService != null) {
            pauseSound();
            application.audioService.stopAudio();
            shadowOf(Looper.getMainLooper()).idle();
        }
        endRequests();
    }

    /** Ends the threads of the request queues, each after the request under way; its reply is left on the main looper. */
    public static void endRequests() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher)
                ((NetworkDispatcher) thread).quit();
            else if (thread instanceof CacheDispatcher)
                ((CacheDispatcher) thread).quit();
            else
                continue;
            thread.join();
        }
    }

    /** Ends the failures and given replies that a test switched on in the back-end stand-in. */
    @After
    public void endFailures() {
        System.clearProperty("stubs.fail");
        System.clearProperty("stubs.reply");
    }

    private static NetworkInfo network;

    /** Takes the phone off its network, until online() puts that network back. */
    public static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    public static void online() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** The first item of a back-end list (the path after /api/v2/), as the server holds it now. */
    public static JSONObject firstItem(String list) {
        try (InputStream in = new URL("http://radio-app.example/api/v2/" + list).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("items").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the last toast the app's ToastHelper showed. */
    public static String toast() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
    }

    /**
     * Runs the main looper, and the clock that delayed messages of other loopers wait for, until the
     * condition holds: replies arrive from network threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
