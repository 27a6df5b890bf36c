/*
 * Checks the upload dialog on the page that the yourVoice item opens. openUploadDialog reaches the
 * dialog, pick answers the file chooser with a file written to the cache folder, and send fills
 * the fields and taps send, which starts uploadService. One test follows the upload notification
 * through its wait state to the result, then reads the posted fields from the backend's
 * uploads.jsonl. One finishes both screens before the service runs. One checks the storage
 * permission request and the order of send's checks.
 */
package services;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ir.farahang.sorna.R;
import main.AppHelper;
import main.SettingsStore;
import main.mainActivity;
import main.mainMF;
import support.AppTest;

import static android.app.Notification.*;
import static main.NewsTest.waitForRows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private mainMF page;
    private Dialog dialog;

    /** From the main screen's yourVoice item to the upload dialog of that page. */
    void openUploadDialog() {
        mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
        // Waits for the main screen's start reply that fills secPa3, so it is handled before the
        // page opens.
        waitFor(() -> !new SettingsStore(app).getString("secPa3").isEmpty());
        main.findViewById(R.id.llYourVoice).performClick();
        page = Robolectric.buildActivity(mainMF.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitForRows(page.findViewById(R.id.rcAudios), 2);
        // Clearing earlier starts makes the chooser that the send dialog opens the next activity
        // that pick reads.
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.llSendVoice).performClick();
        dialog = ShadowDialog.getLatestDialog();
    }

    /** Answers the chooser the page started last with a picked file, and returns the request. */
    ShadowActivity.IntentForResult pick(String name, String content) throws Exception {
        // Takes the next activity started for a result and writes the content to a cache file of
        // that name. It then delivers RESULT_OK with the file's URI against the chooser's own
        // intent and request code.
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return chooser;
    }

    void send(String name, String email, String title) {
        ((TextView) dialog.findViewById(R.id.etName)).setText(name);
        ((TextView) dialog.findViewById(R.id.etEmail)).setText(email);
        ((TextView) dialog.findViewById(R.id.etTitle)).setText(title);
        dialog.findViewById(R.id.btnSend).performClick();
    }

    static String extra(Notification n, String name) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a comparison
        // with it just fails.
        return String.valueOf(n.extras.get(name));
    }

    @Test
    public void uploadPostsSoundAndPictureWithProgressAndResult() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openUploadDialog();
        dialog.findViewById(R.id.btnSelectSound).performClick();
        assertEquals("audio/*", ((Intent) pick("hello.mp3", "sound bytes").intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals("hello.mp3", ((TextView) dialog.findViewById(R.id.tvSoundPath)).getText().toString());
        dialog.findViewById(R.id.btnSelectImage).performClick();
        assertEquals(7460, pick("face.jpg", "picture bytes").requestCode);

        // Clearing the started services makes the upload intent that send starts the next one read
        // below.
        shadowOf(app).clearStartedServices();
        ((TextView) dialog.findViewById(R.id.etMobile)).setText("0912");
        send("Sara", "sara@mail.example", "My Voice");
        assertEquals(app.getString(R.string.uploadFileDialogTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent upload = shadowOf(app).getNextStartedService();
        // The uploadId extra is also the notification's id; 0 is the default when it is missing.
        int id = upload.getIntExtra("uploadId", 0);
        // started without the controller's idle, so that no progress is shown before the first notification is seen
        Robolectric.buildService(uploadService.class, upload).create().get().onStartCommand(upload, 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("ارسال صدا : My Voice", extra(shadowOf(manager).getNotification(id), EXTRA_SUMMARY_TEXT));

        // the main looper's tasks one by one, so that each state of the notification is seen
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        boolean waitShown = false;
        Notification n = null;
        // Each pass waits up to 20 s for a message, runs one task and reads the notification
        // again. The loop ends at the result's summary text, or after 10000 passes.
        for (int i = 0; i < 10000 && (n == null || !extra(n, EXTRA_SUMMARY_TEXT).contains("ارسال گردید")); i++) {
            looper.poll(20000);
            looper.runOneTask();
            n = shadowOf(manager).getNotification(id);
            // Records whether any single state had a progress max of 100 with the wait title,
            // which running several tasks at once could skip.
            waitShown |= extra(n, EXTRA_PROGRESS_MAX).equals("100") && extra(n, EXTRA_TITLE).equals("لطفا چند لحظه صبر نمایید");
        }
        assertTrue(waitShown);
        assertEquals("فایل «My Voice» ارسال گردید.", extra(n, EXTRA_SUMMARY_TEXT));
        assertEquals("فایل شما پس از تایید منتشر می\u200cگردد.", extra(n, EXTRA_BIG_TEXT));
        // The finished notification carries a progress max of 0, so no bar is left.
        assertEquals("0", extra(n, EXTRA_PROGRESS_MAX));

        // The backend appends each upload it receives as one JSON line, so the last line is this
        // upload.
        List<String> lines = Files.readAllLines(Paths.get("target/backend/uploads.jsonl"));
        String sent = lines.get(lines.size() - 1);
        assertTrue(sent, sent.contains("\"name\":\"Sara\"") && sent.contains("\"title\":\"My Voice\"")
                && sent.contains("\"email\":\"sara@mail.example\"") && sent.contains("\"mobile\":\"0912\""));
        // The pic field holds the path where the backend saved the picture, whose bytes must equal
        // the picked content.
        String pic = sent.replaceAll(".*\"pic\":\"([^\"]*)\".*", "$1");
        assertEquals("picture bytes", new String(Files.readAllBytes(Paths.get(pic))));
        assertTrue(sent, sent.matches(".*\"src\":\"[^\"]*hello\\.mp3\".*"));
    }

    @Test
    public void anUploadEndsAfterTheUserLeftTheMainScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openUploadDialog();
        dialog.findViewById(R.id.btnSelectSound).performClick();
        pick("hello.mp3", "sound bytes");
        shadowOf(app).clearStartedServices();
        send("Sara", "", "My Voice");
        // Finishing the page and the activity that AppHelper holds, before the service runs,
        // checks that the upload ends without either screen.
        page.finish();
        AppHelper.getInstance().getActivity().finish();
        Intent upload = shadowOf(app).getNextStartedService();
        Robolectric.buildService(uploadService.class, upload).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> extra(shadowOf(manager).getNotification(upload.getIntExtra("uploadId", 0)), EXTRA_SUMMARY_TEXT)
                .equals("فایل «My Voice» ارسال گردید."));
    }

    @Test
    public void soundNeedsTheStoragePermissionAndSendChecksSoundNameTitleNetworkAndEmail() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openUploadDialog();
        send("Sara", "sara@mail.example", "My Voice");
        assertEquals(app.getString(R.string.pleaseSelectSound), toast());
        dialog.findViewById(R.id.btnSelectSound).performClick();
        // With storage denied, select sound starts no chooser; an alert is shown first, and its
        // positive button leads to the permission request.
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Passing the granted result straight to the page makes it open the chooser that pick
        // answers.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pick("hello.mp3", "sound bytes");

        // Send checks the sound, name, title, network and e-mail in that order, so each call
        // corrects one field and reaches the next error.
        send("", "bad", "");
        assertEquals(app.getString(R.string.nameError), toast());
        send("Sara", "bad", "");
        assertEquals(app.getString(R.string.titleError), toast());
        offline();
        send("Sara", "bad", "My Voice");
        assertEquals(app.getString(R.string.checkConnection), toast());
        online();
        send("Sara", "bad", "My Voice");
        assertEquals(app.getString(R.string.emailError), toast());
        // The name is stored as "contactName" even though send stopped at the e-mail check.
        assertEquals("Sara", new SettingsStore(app).getString("contactName"));

        // an empty e-mail is allowed; after the first upload's hint dialog, later ones get a toast
        send("Sara", "", "My Voice");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        send("Sara", "", "My Voice");
        assertEquals("درحال ارسال فایل", toast());
    }
}
