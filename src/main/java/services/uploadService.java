/*
 * A started service that uploads a sound file, with an optional picture and sender details taken
 * from the start intent's extras, as a multipart POST, and mirrors its state in a notification.
 * onStartCommand posts the first notification under the intent's uploadId, which is 200 when the
 * extra is absent. The progress handler and the completion callback repost under the same id
 * through updateProgress, so each update replaces the last one. Both notification fields are
 * shared by these callbacks and get reassigned as they run. The completion callback and the outer
 * catch both end with stopSelf(startId), which stops the service only if that is the most recent
 * start.
 */
package services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import ir.farahang.sorna.R;

import java.io.File;

import main.AppHelper;
import main.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class uploadService extends Service {

    /**
     * Progress ticks replace this builder, so the completion callback edits whichever builder was
     * created last.
     */
    NotificationCompat.Builder _notificationBuilder;
    NotificationManager _notificationManager;

    public uploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        try {
            _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            _notificationBuilder = new NotificationCompat.Builder(this);
            String summary = "ارسال صدا : " + intent.getStringExtra("soundTitle");
            _notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(_notificationBuilder)
                    .bigText("ارسال فایل صوتی به ExampleCast")
                    .setSummaryText(summary)).setContentTitle("ExampleCast")
                    .setSmallIcon(R.drawable.sound_send);
            // The request is bound to the application, not to an activity that the user may leave
            // (Ion drops the callbacks of a finished activity or a stopped service).
            // Any exception here is swallowed and START_STICKY is still returned.
            Builders.Any.M builder = Ion.getInstance(getApplicationContext(), "ExampleCast Uploader").build(getApplicationContext())
                    .load("https://uploads.example/api/v2/voice/send")
                    .uploadProgressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long uploaded, long total) {
                            // The multiplication comes before the division so small ratios don't
                            // truncate to 0, e.g. 512 of 2048 bytes gives 25.
                            int percent = (int) (uploaded * 100 / total);
                            _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // Each tick starts from a fresh builder, which drops the previous
                            // style and texts. updateProgress then sets them again.
                            _notificationBuilder = new NotificationCompat.Builder(uploadService.this);
                            updateProgress (percent, true, intent.getIntExtra("uploadId",200),intent.getStringExtra("soundTitle"));
                        }
                    })
                    .setTimeout(200000)
                    .setMultipartFile("src", "", (File) intent.getExtras().get("audioFile"))
                    .setMultipartParameter("pass", new SettingsStore(this).getString("secPa3"))
                    .setMultipartParameter("name", intent.getStringExtra("userName"))
                    .setMultipartParameter("email", intent.getStringExtra("userEmail"))
                    .setMultipartParameter("title", intent.getStringExtra("soundTitle"))
                    .setMultipartParameter("description", intent.getStringExtra("soundDescription"))
                    .setMultipartParameter("mobile", intent.getStringExtra("userMobile"))
                    .setMultipartParameter("devid", new SettingsStore(this).getString("DEVICE_ID"));

            // The picture part is added only when the extra is present and is sent as image/jpeg.
            // The audio part above has an empty content type.
            if (intent.getExtras().get("audioPicFile") != null)
                builder.setMultipartFile("pic", "image/jpeg", (File) intent.getExtras().get("audioPicFile"));

            builder.asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    // msg starts as the success text. It is replaced on an exception or a reply that
                    // does not parse, or by the server's "message" when "result" is false.
                    String msg = "فایل شما پس از تایید منتشر می\u200cگردد.";
                    String title = "ExampleCast";
                    _notificationBuilder.setContentTitle("");
                    if (e != null) {
                        msg = "ارسال صدا به ExampleCast با خطا مواجه گردیده است. لطفا مجددا تلاش نمایید.";
                        _notificationBuilder.setContentTitle("خطا در ارسال فایل «" + intent.getStringExtra("soundTitle") + "»");
                    }
                    // A parseable result overrides the title set for an exception. A result that
                    // does not parse shows the error text and title.
                    if (result != null) {
                        try {
                            if (new JSONObject(result).getBoolean("result")) {
                                // title becomes the summary line of the final notification, and on
                                // success it names the sound.
                                title = "فایل «" + intent.getStringExtra("soundTitle") + "» ارسال گردید.";
                                _notificationBuilder.setContentTitle("ExampleCast");
                            } else {
                                msg = new JSONObject(result).getString("message");
                                _notificationBuilder.setContentTitle("خطا در ارسال فایل «" + intent.getStringExtra("soundTitle") + "»");
                            }
                        } catch (JSONException ex) {
                            msg = "ارسال صدا به ExampleCast با خطا مواجه گردیده است. لطفا مجددا تلاش نمایید.";
                            _notificationBuilder.setContentTitle("خطا در ارسال فایل «" + intent.getStringExtra("soundTitle") + "»");
                        }
                    }
                    _notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(_notificationBuilder)
                            .bigText(msg)
                            .setSummaryText(title));
                    _notificationBuilder.setSmallIcon(AppHelper.getInstance().getNotificationIcon());
                    // DEFAULT_ALL adds sound, vibration and lights to the final notification,
                    // which the progress updates lack. AutoCancel removes it once tapped.
                    _notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                    _notificationBuilder.setAutoCancel(true);
                    // With show false, updateProgress only removes the progress bar. The final
                    // texts set above are then posted under the upload id, replacing the progress
                    // notification.
                    updateProgress(0, false, intent.getIntExtra("uploadId", 200), "");
                    stopSelf(startId);
                }
            });
            // This is posted right after the request is set up, and the first progress update
            // replaces it under the same id.
            _notificationManager.notify(intent.getIntExtra("uploadId", 200), _notificationBuilder.build());

        }
        catch (Exception e)
        {
            stopSelf(startId);
        }
        // After a system restart, intent can be null. The resulting exception is caught, nothing
        // is posted and the service stops.
        return Service.START_STICKY;
    }

    /**
     * Posts the current builder under the given id. With show true it sets a determinate bar of
     * val out of 100 and uses the percentage as the title, e.g. 37 gives "37%". At 100 the title
     * is a waiting text shown while the server answers. With show false, setProgress(0, 0, false)
     * removes the bar and keeps the builder's other fields.
     */
    void updateProgress (int val, boolean show, int newNotificationId, String title)
    {
        String message = val+"%";
        if (val == 100)
            message = "لطفا چند لحظه صبر نمایید";
        if (show)
            _notificationBuilder
                    .setStyle(new NotificationCompat.BigTextStyle(_notificationBuilder)
                            .bigText("در حال ارسال «" + title + "» به ExampleCast")
                            .setSummaryText("ExampleCast"))
                    .setProgress(100, val, false)
                    .setContentTitle(message)
                    .setSmallIcon(R.drawable.sound_send);
        else
            _notificationBuilder.setProgress(0, 0, false);
        _notificationManager.notify(newNotificationId, _notificationBuilder.build());
    }
}
