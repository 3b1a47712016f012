package com.mb.android.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

/** Playback over ExoPlayer: the queue is the player's media items, each tagged with its metadata. */
public class LocalPlaybackExoPlayer implements Playback, Player.Listener {
    final ExoPlayer player;
    private final ILogger logger;
    private final MediaService.UIMessenger messenger;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private boolean reportEvents = true;
    private long subtitleOffsetTicks;

    public LocalPlaybackExoPlayer(Context context, ILogger logger, MediaService.UIMessenger messenger) {
        this.logger = logger;
        this.messenger = messenger;
        player = new ExoPlayer.Builder(context).build();
        player.addListener(this);
    }

    private static MediaItem toItem(MediaMetadataCompat item) {
        return new MediaItem.Builder().setMediaId(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .setUri(Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))).setTag(item).build();
    }

    private static List<MediaItem> toItems(List<MediaMetadataCompat> items) {
        List<MediaItem> result = new ArrayList<>();
        for (MediaMetadataCompat item : items) result.add(toItem(item));
        return result;
    }

    @Override
    public void play(MediaMetadataCompat item, long ptsToStartFrom, Bundle extras) {
        player.setMediaItem(toItem(item), ptsToStartFrom);
        player.prepare();
        player.play();
    }

    @Override
    public void play(List<MediaMetadataCompat> queue, int windowStartIndex, Bundle extras) {
        player.setMediaItems(toItems(queue), windowStartIndex, 0);
        player.prepare();
        player.play();
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        player.addMediaItems(toItems(items));
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        player.addMediaItems(player.getCurrentMediaItemIndex() + 1, toItems(items));
    }

    @Override
    public void movePlaylistItem(int indexFrom, int indexTo) {
        player.moveMediaItem(indexFrom, indexTo);
    }

    @Override
    public void removePlaylistItem(int index) {
        player.removeMediaItem(index);
    }

    @Override
    public void skipToIndex(int index) {
        player.seekToDefaultPosition(index);
    }

    @Override
    public void prevTrack() {
        player.seekToPreviousMediaItem();
    }

    @Override
    public void nextTrack() {
        player.seekToNextMediaItem();
    }

    @Override
    public void setShuffleOn(boolean on) {
        player.setShuffleModeEnabled(on);
    }

    @Override
    public void setRepeatMode(String repeatType) {
        player.setRepeatMode("RepeatOne".equals(repeatType) ? Player.REPEAT_MODE_ONE : "RepeatAll".equals(repeatType) ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        List<MediaMetadataCompat> items = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) items.add((MediaMetadataCompat) player.getMediaItemAt(i).localConfiguration.tag);
        return items;
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        MediaItem item = player.getCurrentMediaItem();
        return item == null ? null : (MediaMetadataCompat) item.localConfiguration.tag;
    }

    @Override
    public boolean hasMedia(String id) {
        for (int i = 0; i < player.getMediaItemCount(); i++) if (player.getMediaItemAt(i).mediaId.equals(id)) return true;
        return false;
    }

    @Override
    public void playPause() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void unPause() {
        player.play();
    }

    @Override
    public void stop(boolean notifyListeners) {
        player.stop();
        if (notifyListeners && callback != null) callback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public void seekRelative(long ms) {
        player.seekTo(Math.max(0, player.getCurrentPosition() + ms));
    }

    @Override
    public void rewind() {
        player.seekBack();
    }

    @Override
    public void fastForward() {
        player.seekForward();
    }

    @Override
    public void setPlaybackRate(float speed) {
        player.setPlaybackSpeed(speed);
    }

    @Override
    public int getState() {
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING: return PlaybackStateCompat.STATE_BUFFERING;
            case Player.STATE_READY: return player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED: return PlaybackStateCompat.STATE_STOPPED;
            default: return player.getMediaItemCount() > 0 ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public long getCurrentStreamPosition() {
        return player.getCurrentPosition();
    }

    /** Overrides the track type with the index-th group of that type; below 0 turns it off. */
    private void selectTrack(int type, int index) {
        List<Tracks.Group> groups = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == type) groups.add(group);
        TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, index < 0);
        if (index >= 0 && index < groups.size()) parameters.addOverride(new TrackSelectionOverride(groups.get(index).getMediaTrackGroup(), 0));
        player.setTrackSelectionParameters(parameters.build());
    }

    @Override
    public void setAudioStreamIndex(int index) {
        selectTrack(C.TRACK_TYPE_AUDIO, index);
    }

    @Override
    public void setSubtitleStreamIndex(int index) {
        selectTrack(C.TRACK_TYPE_TEXT, index);
    }

    // ExoPlayer has no subtitle delay: the cues are handed on to the UI that much later.
    @Override
    public void setSubtitleOffset(long ticks) {
        subtitleOffsetTicks = ticks;
    }

    @Override
    public void incrementSubtitleOffset(long offset) {
        subtitleOffsetTicks += offset;
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cueGroup.cues) if (cue.text != null) text.append(text.length() > 0 ? "\n" : "").append(cue.text);
        handler.postDelayed(() -> messenger.send(MediaService.UIMessenger.MSG_SUBTITLE, 0, 0, text.toString()), Math.max(0, subtitleOffsetTicks / 10000));
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
        player.setVideoScalingMode("auto".equals(aspectRatio) ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT : C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    }

    @Override
    public void attachSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    @Override
    public void detachSurface() {
        player.clearVideoSurface();
    }

    // The UI sizes the surface to the video, so it gets the size again on each of these changes.
    private void sendVideoSize() {
        VideoSize size = player.getVideoSize();
        messenger.send(MediaService.UIMessenger.MSG_VIDEO_SIZE, size.width, size.height, null);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        sendVideoSize();
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
        sendVideoSize();
    }

    @Override
    public void displayModeChanged() {
        sendVideoSize();
    }

    @Override
    public void onConfigurationChanged() {
        sendVideoSize();
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled).build());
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
    public void onPlaybackStateChanged(int playbackState) {
        if (!reportEvents || callback == null) return;
        callback.onPlaybackStatusChanged(getState());
        if (playbackState == Player.STATE_ENDED) callback.onCompletion();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (reportEvents && callback != null) callback.onPlaybackStatusChanged(getState());
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        logger.Error("ExoPlayer error: %s", error.getMessage());
        if (reportEvents && callback != null) callback.onError(error.getMessage());
    }

    @Override
    public void destroyPlayer() {
        player.release();
    }

    @Override
    public void destroyPlayer(Runnable callback) {
        player.release();
        callback.run();
    }
}
