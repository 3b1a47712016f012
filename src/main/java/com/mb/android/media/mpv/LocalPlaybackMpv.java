package com.mb.android.media.mpv;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Display;
import android.view.Surface;

import com.mb.android.media.MediaService;
import com.mb.android.media.Playback;
import com.mb.android.model.logging.ILogger;

import is.xyz.mpv.MPVLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback over libmpv. mpv holds the playlist; the queue mirror keeps each entry's metadata in
 * mpv's order.
 */
public class LocalPlaybackMpv implements Playback {
    private final Context context;
    private final ILogger logger;
    private final boolean isVideo;
    private final List<MediaMetadataCompat> queue = new ArrayList<>();
    private Callback callback;
    private boolean reportEvents = true;
    private boolean stopped;

    public LocalPlaybackMpv(Context context, ILogger logger, MediaService.UIMessenger messenger, boolean isVideo) {
        this.context = context;
        this.logger = logger;
        this.isVideo = isVideo;
        MPVLib.create(context);
        MPVLib.setOptionString("vid", isVideo ? "auto" : "no");
        MPVLib.init();
    }

    private static void command(String... args) {
        MPVLib.command(args);
    }

    private static String uri(MediaMetadataCompat item) {
        return item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
    }

    private void report() {
        if (reportEvents && callback != null) callback.onPlaybackStatusChanged(getState());
    }

    @Override
    public void play(MediaMetadataCompat item, long ptsToStartFrom, Bundle extras) {
        load(Collections.singletonList(item), 0, ptsToStartFrom);
    }

    @Override
    public void play(List<MediaMetadataCompat> items, int windowStartIndex, Bundle extras) {
        load(items, windowStartIndex, 0);
    }

    private void load(List<MediaMetadataCompat> items, int index, long startMs) {
        logger.Info("mpv plays %d item(s) from %d", items.size(), index);
        stopped = false;
        queue.clear();
        queue.addAll(items);
        for (int i = 0; i < items.size(); i++)
            command("loadfile", uri(items.get(i)), i == 0 ? "replace" : "append", "-1", "start=" + (i == index ? startMs / 1000.0 : 0.0));
        command("playlist-play-index", String.valueOf(index));
        MPVLib.setPropertyBoolean("pause", false);
        report();
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        for (MediaMetadataCompat item : items) command("loadfile", uri(item), "append");
        queue.addAll(items);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        int next = MPVLib.getPropertyInt("playlist-pos") + 1;
        for (int i = 0; i < items.size(); i++) {
            command("loadfile", uri(items.get(i)), "insert-at", String.valueOf(next + i));
            queue.add(next + i, items.get(i));
        }
    }

    @Override
    public void movePlaylistItem(int indexFrom, int indexTo) {
        // mpv moves the entry to the place of the entry at the target index.
        command("playlist-move", String.valueOf(indexFrom), String.valueOf(indexTo > indexFrom ? indexTo + 1 : indexTo));
        queue.add(indexTo, queue.remove(indexFrom));
    }

    @Override
    public void removePlaylistItem(int index) {
        command("playlist-remove", String.valueOf(index));
        queue.remove(index);
    }

    @Override
    public void skipToIndex(int index) {
        command("playlist-play-index", String.valueOf(index));
    }

    @Override
    public void prevTrack() {
        command("playlist-prev");
    }

    @Override
    public void nextTrack() {
        command("playlist-next");
    }

    @Override
    public void setShuffleOn(boolean on) {
        command(on ? "playlist-shuffle" : "playlist-unshuffle");
        // The mirror takes mpv's new order.
        List<MediaMetadataCompat> ordered = new ArrayList<>();
        for (int i = 0; i < MPVLib.getPropertyInt("playlist-count"); i++) {
            String path = MPVLib.getPropertyString("playlist/" + i + "/filename");
            for (MediaMetadataCompat item : queue) if (uri(item).equals(path) && !ordered.contains(item)) { ordered.add(item); break; }
        }
        queue.clear();
        queue.addAll(ordered);
    }

    @Override
    public void setRepeatMode(String repeatType) {
        MPVLib.setPropertyString("loop-file", "RepeatOne".equals(repeatType) ? "inf" : "no");
        MPVLib.setPropertyString("loop-playlist", "RepeatAll".equals(repeatType) ? "inf" : "no");
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return new ArrayList<>(queue);
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        int position = stopped ? -1 : MPVLib.getPropertyInt("playlist-pos");
        return position >= 0 && position < queue.size() ? queue.get(position) : null;
    }

    @Override
    public boolean hasMedia(String id) {
        for (MediaMetadataCompat item : queue) if (id.equals(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) return true;
        return false;
    }

    @Override
    public void playPause() {
        MPVLib.setPropertyBoolean("pause", !MPVLib.getPropertyBoolean("pause"));
        report();
    }

    @Override
    public void pause() {
        MPVLib.setPropertyBoolean("pause", true);
        report();
    }

    @Override
    public void unPause() {
        MPVLib.setPropertyBoolean("pause", false);
        report();
    }

    @Override
    public void stop(boolean notifyListeners) {
        command("stop");
        queue.clear();
        stopped = true;
        if (notifyListeners && callback != null) callback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void seekTo(long positionMs) {
        command("seek", String.valueOf(positionMs / 1000.0), "absolute");
    }

    @Override
    public void seekRelative(long ms) {
        command("seek", String.valueOf(ms / 1000.0), "relative");
    }

    // The same steps as ExoPlayer's: 5 s back, 15 s forward.
    @Override
    public void rewind() {
        seekRelative(-5000);
    }

    @Override
    public void fastForward() {
        seekRelative(15000);
    }

    @Override
    public void setPlaybackRate(float speed) {
        MPVLib.setPropertyDouble("speed", speed);
    }

    @Override
    public int getState() {
        if (stopped) return PlaybackStateCompat.STATE_STOPPED;
        if (MPVLib.getPropertyInt("playlist-pos") < 0) return PlaybackStateCompat.STATE_NONE;
        return MPVLib.getPropertyBoolean("pause") ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public boolean isPlaying() {
        return getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public long getCurrentStreamPosition() {
        return Math.round(MPVLib.getPropertyDouble("time-pos") * 1000);
    }

    // mpv numbers the tracks of each type from 1.
    @Override
    public void setAudioStreamIndex(int index) {
        MPVLib.setPropertyString("aid", index < 0 ? "no" : String.valueOf(index + 1));
    }

    @Override
    public void setSubtitleStreamIndex(int index) {
        MPVLib.setPropertyString("sid", index < 0 ? "no" : String.valueOf(index + 1));
    }

    @Override
    public void setSubtitleOffset(long ticks) {
        MPVLib.setPropertyDouble("sub-delay", ticks / 1e7);
    }

    @Override
    public void incrementSubtitleOffset(long offset) {
        command("add", "sub-delay", String.valueOf(offset / 1e7));
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
        MPVLib.setPropertyString("video-aspect-override", "auto".equals(aspectRatio) ? "-1" : aspectRatio);
    }

    @Override
    public void attachSurface(Surface surface) {
        MPVLib.attachSurface(surface);
        MPVLib.setOptionString("force-window", "yes");
        MPVLib.setPropertyString("vo", "gpu");
    }

    @Override
    public void detachSurface() {
        MPVLib.setPropertyString("vo", "null");
        MPVLib.setOptionString("force-window", "no");
        MPVLib.detachSurface();
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
        MPVLib.setPropertyString("android-surface-size", width + "x" + height);
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        MPVLib.setPropertyString("vid", enabled && isVideo ? "auto" : "no");
    }

    // mpv times video to the display's refresh rate, which a new display mode can change.
    @Override
    public void displayModeChanged() {
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        MPVLib.setPropertyDouble("display-fps-override", display.getRefreshRate());
    }

    @Override
    public void onConfigurationChanged() {
        displayModeChanged();
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setShouldReportEvents(boolean shouldReport) {
        reportEvents = shouldReport;
    }

    @Override
    public void destroyPlayer() {
        MPVLib.destroy();
    }

    @Override
    public void destroyPlayer(Runnable callback) {
        MPVLib.destroy();
        callback.run();
    }
}
