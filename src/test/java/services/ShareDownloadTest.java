/*
 * Checks sharing and downloading a sound. Sharing lists the apps that take plain-text sends in a
 * bottom sheet and starts the chosen one with the sound's text. The share is counted through one
 * report, and a reloaded page shows that count too. Downloading asks for confirmation, and only
 * the positive button queues a DownloadManager request with the sound's address, title and file
 * name. The first download shows a one-off hint dialog and later ones show a toast.
 */
package services;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ir.farahang.sorna.R;
import main.SectionTest;
import main.mainMF;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShareDownloadTest extends SectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareSheetListsTextAppsStartsTheChosenOneAndReportsTheShare() throws Exception {
        // Registering one activity for ACTION_SEND of text/plain makes it the only app the sheet
        // lists, so grid item 0 is this component.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        View row = row(R.id.llSheypor, 0);
        int shares = Integer.parseInt(text(row, R.id.tvShare));

        row.findViewById(R.id.llShare).performClick();
        GridView apps = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent sent = shadowOf(section).getNextStartedActivity();
        assertEquals(chat, sent.getComponent());
        // The shared text joins the title, the description, the share-link string, the sound
        // file's address and the download strings with newlines, with a blank line before the
        // download text.
        assertEquals("Sheypor Morning Call\nAbout Sheypor Morning Call\n" + main.getString(R.string.shareLink)
                + "\nhttp://media.example/files/s101.mp3\n\n" + main.getString(R.string.AppDownload) + "\n"
                + main.getString(R.string.bazarAppLink), sent.getStringExtra(Intent.EXTRA_TEXT));
        counted();
        // One counted report adds one to the shown share count, and a new page from the same
        // intent loads that count back.
        assertEquals(String.valueOf(shares + 1), text(row, R.id.tvShare));
        mainMF again = Robolectric.buildActivity(mainMF.class, section.getIntent()).setup().get();
        assertEquals(String.valueOf(shares + 1), text(loaded(again.findViewById(R.id.rcAudios), 0), R.id.tvShare));
    }

    /** A phone's DownloadManager for an app of target 25 (legacy storage): any public folder is made. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorage extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request this shadow belongs to, returned so that builder calls can chain.
         */
        @RealObject
        DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Creates the public folder for the given type first; the Request's own
            // setDestinationFromBase then records that folder plus subPath as the destination.
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    /**
     * Installs the shadow above, so that the destination folder exists when the app sets it.
     */
    @Config(shadows = LegacyStorage.class)
    @Test
    public void downloadIsConfirmedThenRequestedWithAHintOnceAndAToastAfter() {
        // The write permission is granted up front, so the download button goes straight to its
        // confirmation.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapRow(R.id.llYourVoice, 1);
        Dialog player = playerDialog();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

        player.findViewById(R.id.mpDownload).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message puts the sound's name in « » between two string resources.
        assertEquals(main.getString(R.string.downloadText1) + " «Your Voice School Bell» " + main.getString(R.string.downloadText2),
                shadowOf(confirm).getMessage().toString());
        // The negative button cancels: after idling, no request has been queued.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, downloads.getRequestCount());

        player.findViewById(R.id.mpDownload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://media.example/files/s602.mp3", request.getUri().toString());
        assertEquals(main.getString(R.string.app_name) + " : Your Voice School Bell", request.getTitle().toString());
        // The file is named after the sound's title plus .mp3, inside an ExampleAudio folder.
        assertTrue(request.getDestination().toString().endsWith("/ExampleAudio/Your Voice School Bell.mp3"));
        // The first confirmed download sets "showedDownloadMessage" and shows a new alert, the
        // hint, in place of the confirm dialog.
        assertTrue(prefs.getBoolean("showedDownloadMessage"));
        assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        int toasts = ShadowToast.shownToastCount();

        player.findViewById(R.id.mpDownload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, downloads.getRequestCount());
        // With the flag already set, the second download shows one toast instead of the hint.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
