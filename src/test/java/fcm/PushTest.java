/*
 * Robolectric tests of push handling. Each test delivers a data message to the FMS service, then
 * checks the notification posted under a fixed id, the values left in SettingsStore and the intent
 * the notification opens. The ids are the category 1 to 6 for new voices, 100 for event, 101 for
 * update, 102 for advertise and 103 for verify. The token test drives FIS and registerOnServer and
 * reads the request the backend logged. The shared fields read the single Robolectric
 * application's notification manager and settings, so the assertions see what the services wrote.
 */
package fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ir.farahang.sorna.R;
import main.SettingsStore;
import main.mainActivity;
import main.mainMF;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final SettingsStore settings = new SettingsStore(app);

    /** Delivers a data push to FMS as the system does, and waits until FMS has handled it. */
    static void push(String type, String data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type).putExtra("data", data);
        // startCommand hands the intent to the service; waiting until it stops itself covers
        // handling that finishes after this call returns.
        FMS fms = Robolectric.buildService(FMS.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(fms).isStoppedBySelf());
    }

    static String text(Notification n) {
        // A notification with no text fails here with a NullPointerException.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newVoiceNotifiesPerCategoryAndOpensThatSection() {
        String[] pages = {"Sheypor", "myMusic", "falgosh", "BaloneKhial", "sokhanKetab", "yourVoice"};
        int[] names = {R.string.trumpet, R.string.myMusic, R.string.eavesdrop, R.string.balloonsThought, R.string.audioBook, R.string.yourVoice};
        // Categories run from 1 to 6 and index both arrays at category - 1. Each notification's id
        // equals its category, so category 3 is read from id 3 and must open "falgosh".
        for (int category = 1; category <= 6; category++) {
            push("newvoice", "{\"title\":\"New Song\",\"category\":" + category + ",\"pic\":\"http://media.example/files/p101.jpg\"}");
            Notification n = notifications.getNotification(category);
            assertEquals(app.getString(names[category - 1]) + " : New Song", text(n));
            // The large icon is expected to come from the pushed pic.
            assertNotNull(n.getLargeIcon());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals("openMF", open.getAction());
            assertEquals(pages[category - 1], open.getStringExtra("pageType"));

            // mainActivity's start-up reply (it sets secPa3) is awaited, so it ends within this test
            settings.setString("secPa3", "");
            Intent section = shadowOf(Robolectric.buildActivity(mainActivity.class, open).create().get()).getNextStartedActivity();
            waitFor(() -> !settings.getString("secPa3").isEmpty());
            assertEquals(mainMF.class.getName(), section.getComponent().getClassName());
            // Categories 2 and 3 pass the page to mainMF as the intent action; the others pass it
            // as the pageType extra.
            if (category == 2 || category == 3) assertEquals(pages[category - 1], section.getAction());
            else assertEquals(pages[category - 1], section.getStringExtra("pageType"));
        }
    }

    @Test
    public void aPictureThatFailsToLoadStillNotifies() {
        // The picture's path is marked with 500 in stubs.fail, yet the notification text must
        // still appear.
        System.setProperty("stubs.fail", "/files/p101.jpg 500");
        push("newvoice", "{\"title\":\"New Song\",\"category\":1,\"pic\":\"http://media.example/files/p101.jpg\"}");
        assertEquals(app.getString(R.string.trumpet) + " : New Song", text(notifications.getNotification(1)));
    }

    @Test
    public void eventOnStoresTheEventAndNotifiesEventOffClearsIt() {
        push("event", "{\"title\":\"Live Night\",\"active\":true,\"notif-pic\":\"http://media.example/files/event-notif.png\","
                + "\"back-pic\":\"http://media.example/files/event-back.jpg\",\"url\":\"http://media.example/files/s701.mp3\","
                + "\"description\":\"<b>Tonight</b>\",\"autoplay\":false}");
        // The event notification is posted under id 100 with the title as its text, and its back
        // picture replaces mainBackPic.
        assertEquals("Live Night", text(notifications.getNotification(100)));
        assertEquals("http://media.example/files/event-back.jpg", settings.getString("mainBackPic"));
        assertTrue(settings.getBoolean("haveEvent") && settings.getBoolean("pauseEvent") && settings.getBoolean("newPlaySound"));
        String events = settings.getString("eventList");
        // The event's description is stored with its HTML tags stripped, so "Tonight" is present
        // but "<b>" is not.
        assertTrue(events, events.contains("s701.mp3") && events.contains("Tonight") && !events.contains("<b>"));

        push("event", "{\"title\":\"Live Night\",\"active\":false}");
        assertEquals("", settings.getString("mainBackPic"));
        assertFalse(settings.getBoolean("haveEvent"));
    }

    @Test
    public void updateOnlyForAnotherVersionAdvertiseVerifyAndClearData() throws Exception {
        // Version 1.95 is the one this build sends when it registers, so pushing the same version
        // posts nothing and leaves newUpdate false.
        push("update", "{\"title\":\"New version\",\"version\":\"1.95\"}");
        assertNull(notifications.getNotification(101));
        assertFalse(settings.getBoolean("newUpdate"));
        push("update", "{\"title\":\"New version\",\"version\":\"1.96\"}");
        Notification update = notifications.getNotification(101);
        assertEquals("New version", text(update));
        assertEquals("market://details?id=ir.farahang.sorna", shadowOf(update.contentIntent).getSavedIntent().getDataString());
        assertTrue(settings.getBoolean("newUpdate"));

        push("advertise", "{\"title\":\"Ad\",\"text\":\"Buy\",\"adUrl\":\"http://station.example/ad\"}");
        assertEquals("Ad", text(notifications.getNotification(102)));
        assertEquals("http://station.example/ad", new JSONObject(settings.getString("adData")).getString("adUrl"));
        assertTrue(settings.getBoolean("newAdvertise"));
        push("verify", "{\"title\":\"Verify\",\"text\":\"Confirm\",\"adUrl\":\"\"}");
        assertEquals("Verify", text(notifications.getNotification(103)));
        assertEquals("Confirm", new JSONObject(settings.getString("verifyData")).getString("text"));
        assertTrue(settings.getBoolean("newVerify"));

        // clearData empties adData and resets the update and verify flags.
        push("clearData", "{\"title\":\"\"}");
        assertEquals("", settings.getString("adData"));
        assertFalse(settings.getBoolean("newUpdate") || settings.getBoolean("newVerify"));
    }

    /** Runs the service last started, as the system would. */
    Intent runStarted(Class<? extends android.app.Service> service) {
        // Fails unless the pending started service is of the expected class, then runs it with the
        // very intent it was started with.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void refreshedTokenIsPostedAndStoredOnlyOnASuccessReply() throws Exception {
        settings.setString("DEVICE_ID", "dev-7");
        settings.setString("fcmToken", "old-token");
        // Runs pending main-looper tasks before the refused registration starts.
        shadowOf(Looper.getMainLooper()).idle();
        registerOnServer refused = Robolectric.buildService(registerOnServer.class, new Intent().putExtra("fcmToken", "")).create().startCommand(0, 1).get();
        // the server refuses an empty token; the service stops itself once that reply is handled
        waitFor(() -> shadowOf(refused).isStoppedBySelf());
        assertEquals("old-token", settings.getString("fcmToken"));

        // Drops earlier service starts, so the next two taken are the FIS run and the
        // registerOnServer start that follows it.
        shadowOf(app).clearStartedServices();
        String token = FirebaseInstanceId.getInstance().getToken();
        runStarted(FIS.class);
        assertEquals(token, runStarted(registerOnServer.class).getStringExtra("fcmToken"));
        waitFor(() -> token.equals(settings.getString("fcmToken")));
        // The backend appends one JSON line per registration; only the latest line is checked for
        // the token, device id and version.
        List<String> lines = Files.readAllLines(Paths.get("target/backend/register.jsonl"));
        String sent = lines.get(lines.size() - 1);
        assertTrue(sent, sent.contains("\"regid\":\"" + token + "\"") && sent.contains("\"devid\":\"dev-7\"")
                && sent.contains("\"ver\":\"1.95\""));
    }
}
