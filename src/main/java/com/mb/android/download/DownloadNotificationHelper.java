/*
 * Builds the download notifications for an ExoPlayer DownloadManager and handles their pause and
 * resume buttons. The constructor creates two broadcast PendingIntents and registers this object
 * as their receiver on the application context, so a tap on either button arrives in onReceive,
 * which forwards it to ExoDownloadService. buildProgressNotification folds the running,
 * restarting, or paused-and-queued downloads into one percentage, title and byte line. It then
 * hands off to buildNotification, which picks the pause or resume button from the manager's paused
 * flag at build time. The completed and failed builders share buildEndStateNotification, which
 * yields a plain notification the user can dismiss.
 */
package com.mb.android.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.mb.android.R;
import com.mb.android.download.exo.ExoDownloadService;
import com.mb.android.media.ResourceHelper;

import java.util.List;
import java.util.Locale;

/**
 * Helper for displaying notifications associated with downloads and producing status message.
 */
public class DownloadNotificationHelper extends BroadcastReceiver{

    /**
     * Means "no title": buildEndStateNotification leaves the title null for this id, since 0 is
     * not a valid Android resource id.
     */
    @StringRes
    private static final int NULL_STRING_ID = 0;
    /**
     * Shared by both PendingIntents, which stay distinct because their intents carry different
     * actions; FLAG_CANCEL_CURRENT replaces an earlier pending intent for the same action each
     * time a helper is built.
     */
    private static final int REQUEST_CODE = 111;

    private final Context context;

    private final String channelId;

    private final PendingIntent pauseIntent;
    private final PendingIntent resumeIntent;
    /**
     * The theme's primary color, or dark gray when the attribute is absent, applied to every
     * notification built here.
     */
    private final int mNotificationColor;
    private final DownloadManager downloadManager;

    /**
     * @param context A context.
     * @param notificationChannelId The id of a notification channel to which notifications will be
     *                              posted.
     */
    public DownloadNotificationHelper(Context context, DownloadManager downloadManager, String notificationChannelId) {
        // The application context is kept, so the receiver registration and the notification
        // builders are tied to the app rather than to the caller's context.
        this.context = context.getApplicationContext();
        this.downloadManager = downloadManager;
        channelId = notificationChannelId;
        mNotificationColor = ResourceHelper.getThemeColor(this.context, R.attr.colorPrimary, Color.DKGRAY);

        String packageName = this.context.getPackageName();
        // setPackage keeps the broadcast inside this app, where the receiver registered below
        // picks it up.
        pauseIntent = PendingIntent.getBroadcast(
                this.context,
                REQUEST_CODE,
                new Intent(DownloadService.ACTION_PAUSE_DOWNLOADS).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);
        resumeIntent = PendingIntent.getBroadcast(
                this.context,
                REQUEST_CODE,
                new Intent(DownloadService.ACTION_RESUME_DOWNLOADS).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);


        // Matches exactly the two actions sent by pauseIntent and resumeIntent, so button taps
        // reach onReceive on this instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_PAUSE_DOWNLOADS);
        filter.addAction(DownloadService.ACTION_RESUME_DOWNLOADS);
        this.context.registerReceiver(this, filter);
    }

    /**
     * Returns a notification for a completed download state.
     *
     * @param smallIcon A small icon for the notification.
     * @param contentIntent A content intent for the notification.
     * @param message A message to be displayed on the notification.
     * @return The notification.
     */
    public Notification buildDownloadCompletedNotification(
            @DrawableRes int smallIcon, @Nullable PendingIntent contentIntent, @Nullable String message) {
        // Fixed title from download_completed, with no progress bar and no action button.
        return buildEndStateNotification(
                smallIcon,
                contentIntent,
                message,
                R.string.download_completed);
    }

    /**
     * Returns a notification for a failed download state.
     *
     * @param smallIcon A small icon for the notification.
     * @param contentIntent A content intent for the notification.
     * @param message A message to be displayed on the notification.
     * @return The notification.
     */
    public Notification buildDownloadFailedNotification(
            @DrawableRes int smallIcon, @Nullable PendingIntent contentIntent, @Nullable String message) {
        return buildEndStateNotification(
                smallIcon,
                contentIntent,
                message,
                R.string.download_failed);
    }

    /**
     * Returns a notification for the given download status task.
     *
     * @param smallIcon A small icon for the notification.
     * @param contentIntent A content intent for the notification.
     * @param message A message to be displayed on the notification.
     * @param downloads The current downloads.
     * @return The notification.
     */
    public Notification buildProgressNotification(
            @DrawableRes int smallIcon,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            List<Download> downloads) {
        // Totals cover only counted tasks: a removing download just sets haveRemoveTasks, and a
        // download in a state not tested below is skipped.
        long totalContentSize = 0;
        long totalBytesDownloaded = 0;
        float totalPercentDownloaded = 0;
        int downloadTaskCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        boolean haveDownloadTasks = false;
        boolean haveRemoveTasks = false;
        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);

            if (download.state == Download.STATE_REMOVING) {
                haveRemoveTasks = true;
                continue;
            }

            // A queued download counts only while the manager is paused, so the paused
            // notification still lists it; when not paused, queued items are left out until they
            // start.
            boolean downloadTaskNotStarted = downloadManager.getDownloadsPaused() && (download.state == Download.STATE_QUEUED);
            if (download.state != Download.STATE_RESTARTING &&
                    download.state != Download.STATE_DOWNLOADING && !downloadTaskNotStarted) {
                continue;
            }

            haveDownloadTasks = true;
            float downloadPercentage = download.getPercentDownloaded();
            // Only known percentages are summed, and allDownloadPercentagesUnknown stays true
            // until one is found.
            if (downloadPercentage != C.PERCENTAGE_UNSET) {
                allDownloadPercentagesUnknown = false;
                totalPercentDownloaded += downloadPercentage;
            }

            float contentLength = download.contentLength;
            if(contentLength != C.LENGTH_UNSET){
                totalContentSize = (long) (totalContentSize + contentLength);
            }

            totalBytesDownloaded += download.getBytesDownloaded();
            downloadTaskCount++;

            // Tests the running total, so once any counted download has bytes this stays true for
            // the rest of the loop.
            if (totalBytesDownloaded > 0) {
                haveDownloadedBytes = true;
            }
        }

        String title = null;
        boolean indeterminate = false;
        int progress = 0;
        if (haveDownloadTasks) {
            // Locale.US keeps the count in ASCII digits whatever the device locale.
            title =  String.format(Locale.US, "正在下载 %d 个项目", downloadTaskCount);
            // The summed percentages are averaged over counted tasks and truncated: tasks at 40%
            // and 65% give 105 / 2 = 52.
            progress = (int) (totalPercentDownloaded / downloadTaskCount);
            // The bar is indeterminate only when no task reports a percentage but some bytes have
            // already arrived.
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;

            // Appends to the caller's message, with null treated as empty, so a progress of 52
            // gives "52%".
            message = (message == null ? "" : message) + progress + "%";
            // Both sums use long division by 1,000,000 before the int cast, so 2,500,000 of
            // 7,999,999 bytes shows " (2 MB/7 MB)"; the total counts only known content lengths.
            message += " (" + (int)(totalBytesDownloaded / 1000000) + " MB/" + (int)(totalContentSize / 1000000) + " MB)";
        } else {
            // With nothing counted, the bar spins and the message passes through unchanged; the
            // title stays null unless a removal is under way.
            indeterminate = true;
            if (haveRemoveTasks) {
                title = "删除下载";
            }
        }

        // The notification cannot be dismissed while downloads run, and can be while they are paused.
        boolean ongoing = !downloadManager.getDownloadsPaused();

        // Maximum 100 matches the percentage scale, and showWhen false hides the timestamp on
        // progress notifications.
        return buildNotification(smallIcon, contentIntent, message, title, 100, progress, indeterminate, ongoing, false);
    }

    private Notification buildEndStateNotification(
            @DrawableRes int smallIcon,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            @StringRes int titleStringId) {
        // End states carry no progress bar and no action button, and do show their timestamp.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(smallIcon);

        String title = titleStringId == NULL_STRING_ID
                ? null : context.getResources().getString(titleStringId);

        return builder.setContentTitle(title)
                .setContentIntent(contentIntent)
                .setColor(mNotificationColor)
                .setContentText(message)
                .setOngoing(false)
                .setShowWhen(true)
                .build();
    }

    private Notification buildNotification(
            @DrawableRes int smallIcon,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            @Nullable String title,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentIntent(contentIntent);
        builder.setColor(mNotificationColor);
        // A non-null message is only set as big text; no separate content text is set on progress
        // notifications.
        builder.setStyle(
                message == null ? null : new NotificationCompat.BigTextStyle().bigText(message));
        builder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        builder.setOngoing(ongoing);
        builder.setShowWhen(showWhen);

        // Read at build time, so the button matches the manager's state when this notification is
        // built.
        boolean downloadsPaused = downloadManager.getDownloadsPaused();
        if(downloadsPaused) {
            // Paused shows only the resume action, and running shows only the pause action.
            builder.addAction(0, "继续", resumeIntent);
        } else {
            builder.addAction(0, "暂停", pauseIntent);
        }

        return builder.build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Relays the tap to ExoDownloadService; the true flag asks for the service to be started
        // in the foreground.
        if(DownloadService.ACTION_PAUSE_DOWNLOADS.equals(action)){
            DownloadService.sendPauseDownloads(context, ExoDownloadService.class, true);
        } else if(DownloadService.ACTION_RESUME_DOWNLOADS.equals(action)){
            DownloadService.sendResumeDownloads(context, ExoDownloadService.class, true);
        }
    }
}
