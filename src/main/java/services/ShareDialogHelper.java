/*
 * Shows a grid bottom sheet that lists every activity accepting a plain-text ACTION_SEND, so the
 * user can share an item through an app of their choice. showDialog stores the activity, the item,
 * the count view and the action type in fields that buildShareSheet and its click listener read
 * later, so these must be set before a sheet is built. When the user picks an app, the share
 * intent is cloned, pointed at that app's component and started. The item is then handed to lvs
 * through one of its static init methods, and that service is started to report the share.
 */
package services;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import models.SoundItem;
import models.News;

import customs.fontIconTV;

import ir.farahang.sorna.R;

import java.util.HashMap;
import java.util.List;

public class ShareDialogHelper {

    /**
     * Only key 0 is used here. showDialog uses it to tell whether a sheet has been built before.
     */
    HashMap<Integer, Dialog> dialogs = new HashMap<>();
    private Activity activity;
    private News news;
    private TextView titleView;
    private String actionType;
    private String contentType = "sound";
    private String titleSuffix;
    private SoundItem sound;

    public void showDialog(Activity activity, SoundItem sound, TextView titleView, String action) {
        this.activity = activity;
        this.sound = sound;
        this.titleView = titleView;
        this.actionType = action;
        // On the first call the sheet is built and cached. Since the dialog is then non-null in
        // either case, the block below builds and shows a fresh sheet on every call.
        Dialog dialog = dialogs.get(0);
        if (dialog == null) {
            dialog = onCreateDialog();
            dialogs.put(0, dialog);
        }

        if (dialog != null)
        {
            // rebuilt so the share text matches the current sound
            dialog = onCreateDialog();
            dialog.show();
        }
    }

    protected Dialog onCreateDialog() {
        // limit sets the number of grid rows shown at first to the integer resource
        // bs_initial_grid_row.
        return buildShareSheet(new BottomSheet.Builder(activity).grid().title(R.string.sharing))
                .limit(R.integer.bs_initial_grid_row)
                .build();
    }

    private BottomSheet.Builder buildShareSheet(BottomSheet.Builder builder) {
        final List<ResolveInfo> resolveList;
        PackageManager packageManager = activity.getPackageManager();
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (contentType.equals("news"))
            shareIntent.putExtra(Intent.EXTRA_TEXT, news.getNewsTitle().replace(activity.getString(R.string.removeFromNewsText),"") + titleSuffix + "\n" +  activity.getString(R.string.AppDownload) + "\n" +  activity.getString(R.string.bazarAppLink));
        else
            shareIntent.putExtra(Intent.EXTRA_TEXT, sound.getSoundTitle() + "\n" + sound.getSoundDescription() + "\n" +  activity.getString(R.string.shareLink) + "\n" + sound.getSoundSrc() +"\n\n" +  activity.getString(R.string.AppDownload) + "\n" +  activity.getString(R.string.bazarAppLink));

        // Each matching activity becomes a sheet item whose id is its index in resolveList. That
        // lets the listener's position argument index straight back into the same list.
        resolveList = packageManager.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < resolveList.size(); i++) {
            builder.sheet(i, resolveList.get(i).loadIcon(packageManager), resolveList.get(i).loadLabel(packageManager));
        }
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                ActivityInfo activityInfo = resolveList.get(position).activityInfo;
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // Cloning keeps the flags and component set below off shareIntent, so another pick
                // on the same sheet starts from the unchanged base intent.
                Intent intent = (Intent) shareIntent.clone();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                activity.startActivity(intent);

				if (contentType.equals("news")) {

					// The lvs statics must be filled before startService, because its
					// onStartCommand sends the request from them. "share" selects the share
					// endpoint and the share branch of the reply handling. The like view passed
					// here is newly created and is not placed in any layout.
					lvs.initDataNews(new fontIconTV(activity), titleView, news.getNewsId(), "share", news, "news");
					Intent newsShare = new Intent(activity, lvs.class);
					activity.startService(newsShare);
				}
				else {
                    // titleView is passed on so that lvs raises the count it shows by one before
                    // the server answers.
                    lvs.initData(new fontIconTV(activity), titleView, sound.getSoundId(), "share", sound, actionType);

                    Intent soundShare = new Intent(activity, lvs.class);
                    activity.startService(soundShare);
                }
            }
        });
        return builder;
    }
}
