/*
 * Tests the main screen activity under Robolectric. Each test builds mainActivity and waits until
 * start-up has written to SettingsStore, then checks preferences, views, dialogs, toasts and the
 * activities and services it starts. Server-side inputs come from system properties such as
 * stubs.reply and firebase.remoteconfig.file, set before the step that reads them. Tests that
 * change shared state, such as the application's audioService and isServiceBound fields or the
 * default uncaught-exception handler, put it back in a finally block.
 */
package main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import fcm.registerOnServer;
import services.audioManager;
import ir.farahang.sorna.R;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    private mainActivity activity;
    private SettingsStore prefs;

    @Before
    public void phone() {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets DEVICE_ID be asserted, and it is what makes a singleAlert with
        // devId dev-1 match this device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        // The permission is granted on the application before any activity is built, so each
        // activity in the test sees it as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = new SettingsStore(app);
    }

    @After
    public void noRemoteConfig() {
        // Only the remote-config test sets this path, so clearing it after every test keeps that
        // config from reaching the tests that run after it.
        System.clearProperty("firebase.remoteconfig.file");
    }

    private void start() {
        activity = Robolectric.buildActivity(mainActivity.class).setup().get();
        // secPa3 is non-empty once start-up has stored it, and the tests read other preferences
        // only after that.
        waitFor(() -> !prefs.getString("secPa3").isEmpty());
    }

    /** Starts with the server's initial list answered by these members and fields. */
    private void startWith(int members, String fields) {
        // The reply is set before the activity is built so that its start-up reads it. members and
        // fields are spliced into the JSON as raw text, so fields must be empty or begin with a
        // comma.
        System.setProperty("stubs.reply", "/api/v2/initial/list {\"gif\":[],\"notif\":{\"active\":false},\"disable\":[],\"members\":" + members + fields + "}");
        activity = Robolectric.buildActivity(mainActivity.class).setup().get();
        // members comes back stored as a decimal string, for example 2 becomes 2.0, so when
        // startWith is called several times in one test, each wait matches that call's reply and
        // not an earlier one's.
        waitFor(() -> prefs.getString("channelMembers").equals(members + ".0"));
    }

    @Test
    public void aListWithoutTheMessageAndAlertsStillStartsAndHttpsAlertLinksOpenAsTheyAre() {
        // A reply with neither alert nor singleAlert leaves the alert row hidden.
        startWith(1, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.llAlert).getVisibility());

        // A link that already has an https scheme is opened exactly as given, unlike the
        // scheme-less config link in the remote-config test.
        startWith(2, ",\"alert\":{\"showAlert\":true,\"alertText\":\"A\",\"alertLink\":\"https://station.example/live\",\"alertType\":\"normal\"}");
        activity.findViewById(R.id.llAlert).performClick();
        assertEquals("https://station.example/live", shadowOf(activity).getNextStartedActivity().getDataString());

        // A singleAlert is applied because its devId equals the ANDROID_ID set in phone().
        startWith(3, ",\"singleAlert\":{\"showAlert\":true,\"devId\":\"dev-1\",\"alertText\":\"S\",\"alertLink\":\"https://station.example/contact\"}");
        activity.findViewById(R.id.llAlert).performClick();
        assertEquals("https://station.example/contact", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUncaughtExceptionReachesTheHandlerBeforeTheScreens() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> caught = new ArrayList<>();
        // The recording handler replaces the current default so that the crash below is stored in
        // the list instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught.add(e));
        try {
            // Start-up runs after the recording handler is installed, so the check shows that an
            // exception on a new thread still reaches that handler once the screens are up.
            start();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            thread.start();
            // join returns only after the thread has died, and by then its uncaught handler has
            // run, so caught is filled before it is read.
            thread.join();
            assertEquals("crash", caught.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theEventDrawerOpensBeforeTheAudioServiceIsBound() {
        // Pending main-looper work runs first, so the service reference saved here is the settled
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        audioManager service = application.audioService;
        // With no service and the bound flag cleared, start runs as it would before binding, and
        // the drawer must still open.
        application.audioService = null;
        application.isServiceBound = false;
        try {
            start();
            assertTrue(((SlidingDrawer) activity.findViewById(R.id.slidingEvent)).isOpened());
        } finally {
            // Restored so that later tests find the service bound again.
            application.audioService = service;
            application.isServiceBound = true;
        }
    }

    /**
     * Formats the next started activity as its class, action and pageType extra, separated by
     * spaces; absent values print as null, as in main.mainMF myMusic null. It expects an activity
     * to have been started.
     */
    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName() + " " + intent.getAction() + " " + intent.getStringExtra("pageType");
    }

    @Test
    public void startUpAppliesTheServersInitialList() {
        start();
        assertEquals("dev-1", prefs.getString("DEVICE_ID"));
        assertEquals("PASS_PREFIXk7", prefs.getString("secPa3"));
        assertEquals("http://media.example/files/program-list.jpg", prefs.getString("programListPic"));
        assertEquals("48", prefs.getString("allVoices"));
        assertTrue(prefs.getBoolean("adGifVisibility"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adGif).getVisibility());
        assertEquals("Listen live tonight", ((TextView) activity.findViewById(R.id.tvAlertMessage)).getText().toString());
        // the once-per-version message
        assertTrue(prefs.getBoolean("initMessageVer3"));
        assertEquals("New programs every night", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the active event is set up and its sound handed to the audio service
        assertTrue(prefs.getBoolean("haveEvent"));
        assertEquals("Event Live Night", ((TextView) activity.findViewById(R.id.txtUnderEvent)).getText().toString());
        assertEquals("Event Live Night", application.audioService.playlist.get(0).getSoundTitle());
        // the token differs from the stored one, so it is registered
        Intent register = shadowOf(activity).getNextStartedService();
        // Other services can be started first, so started services are taken in order until the
        // registerOnServer one turns up.
        while (!registerOnServer.class.getName().equals(register.getComponent().getClassName()))
            register = shadowOf(activity).getNextStartedService();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), register.getStringExtra("fcmToken"));
    }

    @Test
    public void remoteConfigSetsThePageMessageAndTheGifBanner() throws Exception {
        File config = File.createTempFile("remote-config", ".json");
        // The temporary file is removed when the JVM exits.
        config.deleteOnExit();
        Files.write(config.toPath(), ("{\"appConfig\":{\"version\":{\"verCode\":40,\"verName\":\"1.95\"},\"preventApp\":false,"
                + "\"refreshToken\":true,\"toastMsg\":\"\",\"mainPageMsg\":{\"message\":\"From the config\",\"show\":true,\"link\":\"station.example/msg\"},"
                + "\"gifBanner\":{\"visible\":true,\"gifAddress\":\"http://media.example/files/cfg.gif\",\"gifLink\":\"http://station.example/gif\",\"gifId\":\"9\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        // the start's initial list is applied first; the config comes when the screen is resumed after that
        ActivityController<mainActivity> controller = Robolectric.buildActivity(mainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !prefs.getString("secPa3").isEmpty());
        // Set only after start-up's own pass, so the config is read by the resume below rather
        // than at creation.
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        // Pausing and resuming runs the resume path again without rebuilding the activity.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("From the config", ((TextView) activity.findViewById(R.id.tvAlertMessage)).getText().toString());
        activity.findViewById(R.id.llAlert).performClick();
        assertEquals("http://station.example/msg", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals("http://station.example/gif", prefs.getString("adGifLink"));
        activity.findViewById(R.id.adGif).performClick();
        assertEquals("http://station.example/gif", shadowOf(activity).getNextStartedActivity().getDataString());
        // The click's gifId, 9, is looked for in quotes in the gif-clicks record file, and the
        // wait keeps polling while the file is missing.
        waitFor(() -> record("gif-clicks.jsonl").contains("\"9\""));

        // refreshToken registers the token again, beside the start's own registration
        int registrations = 0;
        // Drains the started services until none is left, counting each registerOnServer start.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; )
            if (registerOnServer.class.getName().equals(started.getComponent().getClassName()))
                registrations++;
        // Two registrations: one from start-up, because the token differs from the stored one, and
        // one from refreshToken true in the config.
        assertEquals(2, registrations);
    }

    @Test
    public void pendingUpdateAndAdvertiseArePromptedOnStart() {
        prefs.setBoolean("newUpdate", true);
        prefs.setBoolean("newAdvertise", true);
        // adData is stored before start so the advertise dialog has its title, text and adUrl to
        // show.
        prefs.setString("adData", "{\"title\":\"Sale\",\"text\":\"Half price\",\"adUrl\":\"http://station.example/ad\"}");
        start();
        // Both flags are cleared once their dialogs have been shown, so each prompt appears once.
        assertFalse(prefs.getBoolean("newUpdate"));
        assertFalse(prefs.getBoolean("newAdvertise"));

        // The shown dialogs are read in show order: the update prompt at index 0 and the advertise
        // prompt at index 1.
        AlertDialog advertise = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(1);
        assertEquals("Half price", shadowOf(advertise).getMessage().toString());
        advertise.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://station.example/ad", shadowOf(activity).getNextStartedActivity().getDataString());

        AlertDialog update = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The update button opens the store details page for this package.
        assertEquals("market://details?id=ir.farahang.sorna", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Reads a file under target/backend as UTF-8. A missing or unreadable file gives an empty
     * string, so waitFor conditions keep polling instead of failing.
     */
    private static String record(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get("target/backend", name)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void menuItemsOpenTheirSections() {
        start();
        // items and opened are paired by index and must keep the same length and order. For
        // example, llYourVoice maps to main.mainMF with a null action and the pageType yourVoice.
        int[] items = {R.id.llMyMusic, R.id.llFalgosh, R.id.llYourVoice, R.id.llSokhanKetab, R.id.llBalonKhial,
                R.id.llSheypor, R.id.llTelegramNews, R.id.llContactUs};
        String[] opened = {"main.mainMF myMusic null", "main.mainMF falgosh null", "main.mainMF null yourVoice",
                "main.mainMF null sokhanKetab", "main.mainMF null BaloneKhial", "main.mainMF null Sheypor",
                "main.actSornaNews null null", "main.actContactUs null null"};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertEquals(opened[i], nextStarted());
        }
    }

    @Test
    public void offlineTheMenuShowsTheCheckConnectionToast() {
        start();
        // The connection goes off only after start-up, so the initial list has already been
        // applied.
        offline();
        activity.findViewById(R.id.llSheypor).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(toast().contains(activity.getString(R.string.checkConnection)));
    }

    @Test
    public void aTooOldVersionShowsItsMessageInsteadButContactStillOpens() throws Exception {
        // The package manager's own PackageInfo is changed before the activity is built, so
        // start-up reads versionCode 0.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.versionCode = 0;
        start();
        assertTrue(prefs.getBoolean("newAdvertise"));

        activity.findViewById(R.id.llSheypor).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(toast().contains("Please install the new version"));

        // Contact us still opens while the sections are blocked by the version message.
        activity.findViewById(R.id.llContactUs).performClick();
        assertEquals("main.actContactUs null null", nextStarted());
    }

    @Test
    public void theEventDrawerPlaysItsSoundSeeksAndStopsWhenClosed() {
        start();
        SlidingDrawer drawer = activity.findViewById(R.id.slidingEvent);
        assertTrue(drawer.isOpened());
        // The event's sound starts on its own once the drawer is open.
        waitFor(() -> application.audioService.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.seekBarMain);
        seekBar.setProgress(50);
        // onTouch is called directly with a null event after the progress is set.
        activity.onTouch(seekBar, null);
        // The check uses at least rather than an exact position, because playback keeps moving the
        // position after the seek.
        waitFor(() -> application.audioService.mediaPlayer.getCurrentPosition() >= 90000);

        // paused first, so that no progress tick of the playing sound is left for a player that is gone
        activity.findViewById(R.id.btnBottomPP).performClick();
        waitFor(() -> !application.audioService.isPlaying());
        // Stopping closes the drawer, releases the service's player and stores pauseEvent.
        activity.findViewById(R.id.stopEvent).performClick();
        assertFalse(drawer.isOpened());
        assertNull(application.audioService.mediaPlayer);
        assertTrue(prefs.getBoolean("pauseEvent"));

        activity.findViewById(R.id.mpDownload).performClick();
        // The download prompt names the event's title.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Event Live Night"));
    }
}
