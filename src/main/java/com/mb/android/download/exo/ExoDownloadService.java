package com.mb.android.download.exo;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.mb.android.R;
import com.mb.android.download.DownloadNotificationHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The app's download service: runs ExoPlayer's downloads in the foreground with the progress
 * notification, and posts a notification when a download completes or fails.
 */
public class ExoDownloadService extends DownloadService {
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "downloads";

    // One manager and one notification helper for the process.
    static DownloadManager downloadManager;
    static DownloadNotificationHelper notificationHelper;
    private static int nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;

    public ExoDownloadService() {
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID, R.string.download_channel_name, 0);
    }

    @Override
    protected synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            final Context context = getApplicationContext();
            StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
            SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
            downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
            notificationHelper = new DownloadNotificationHelper(context, downloadManager, CHANNEL_ID);
            downloadManager.addListener(new DownloadManager.Listener() {
                @Override
                public void onDownloadChanged(DownloadManager manager, Download download, @Nullable Exception finalException) {
                    Notification notification;
                    if (download.state == Download.STATE_COMPLETED) {
                        notification = notificationHelper.buildDownloadCompletedNotification(android.R.drawable.stat_sys_download_done, null, download.request.id);
                    } else if (download.state == Download.STATE_FAILED) {
                        notification = notificationHelper.buildDownloadFailedNotification(android.R.drawable.stat_notify_error, null, download.request.id);
                    } else {
                        return;
                    }
                    NotificationUtil.setNotification(context, nextNotificationId++, notification);
                }
            });
        }
        return downloadManager;
    }

    @Nullable
    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        return notificationHelper.buildProgressNotification(android.R.drawable.stat_sys_download, null, "", downloads);
    }
}
