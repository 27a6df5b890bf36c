/*
 * Asks the user to confirm downloading one sound and, on confirmation, hands the file to the
 * system DownloadManager. The whole flow runs from the constructor: it builds and shows the
 * confirm dialog. The positive button enqueues the request and then shows either a one-time hint
 * about the notification bar, tracked by a stored flag, or a short toast on later downloads.
 * toFileName keeps the saved name free of directory separators.
 */
package services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;

import models.SoundItem;

import customs.ToastHelper;

import main.SettingsStore;

import ir.farahang.sorna.R;

public class DownloadHelper {
    /**
     * Fetched only when the user confirms, so it stays null if the dialog is dismissed or refused.
     */
    private DownloadManager downloadManager;
    private Activity activity;

    public DownloadHelper(final Activity ctx, final SoundItem sound) {
        activity = ctx;

        ///نمایش پیام برای دانلود
        AlertDialog.Builder builder = new  AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle("دانلود فایل");
        builder.setMessage(String.format("%s «%s» %s",activity.getString(R.string.downloadText1),sound.getSoundTitle(),activity.getString(R.string.downloadText2)));
        builder.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int which) {
                //اضافه کردن به دانلود منیجر
                downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // The request fetches the sound's source URL over mobile or Wi-Fi, lists the file
                // in the Downloads app and leaves a notification after completion.
                Uri uri = Uri.parse(sound.getSoundSrc());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDescription(activity.getString(R.string.downloading));
                request.setTitle(activity.getString(R.string.app_name) + " : " + sound.getSoundTitle());
                request.setDestinationInExternalPublicDir("ExampleAudio", toFileName(sound.getSoundTitle() + sound.getSoundSrc().substring(sound.getSoundSrc().lastIndexOf("."))));
                request.setVisibleInDownloadsUi(true);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);

                SettingsStore appSettings = new SettingsStore(ctx);
                // The flag is stored right after the first hint is shown, so every later confirmed
                // download gets the toast instead.
                if (!appSettings.getBoolean("showedDownloadMessage")) {
                    AlertDialog hintDialog = new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setMessage("روند دانلود فایل را در نوار اعلانات(نوتیفیکیشن) مشاهده نمایید.")
                            .create();
                    hintDialog.show();
                    appSettings.setBoolean("showedDownloadMessage", true);

                }
                else {
                    new ToastHelper().showToast(activity, "درحال دانلود فایل", activity.getString(R.string.iconInfo));
                }
            }
        });
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Both slash kinds become underscores so the name cannot reach into other directories, and the
     * names . and .. become _.
     */
    private static String toFileName(String name) {
        String fileName = name.replace('/', '_').replace('\\', '_');
        if (fileName.equals(".") || fileName.equals(".."))
            fileName = "_";
        return fileName;
    }
}
