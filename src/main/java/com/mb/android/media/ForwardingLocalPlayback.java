/*
 * Presents one Playback that hands each call to the current one of two backends, which is the mpv
 * one at start. Before every call, updatePlayer may retarget to the backend named by the mpv
 * setting, but only when the current one reports a state no higher than stopped. Both play methods
 * first stop a mismatched backend so that retargeting can take place. Callbacks are set on both
 * backends together so listeners keep receiving events after a swap.
 */
package com.mb.android.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.mpv.LocalPlaybackMpv;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AppSettings;

import java.util.List;

/**
 * Forwards every Playback call to either the mpv or the ExoPlayer backend. Each call first
 * re-reads the user setting, so a change takes effect on the next play, or on the next call
 * once the current backend is idle.
 */
public class ForwardingLocalPlayback implements Playback {

    private final LocalPlaybackExoPlayer exoPlayer;
    private final LocalPlaybackMpv mpvPlayer;

    /**
     * Target of every forwarded call; starts as mpvPlayer and changes only inside updatePlayer.
     */
    private Playback player;
    private AppSettings settings;
    private final IJsonSerializer jsonSerializer;

    /**
     * Space-separated container names; String.contains matches any substring of this text, so both
     * "ts" and "m2ts" match.
     */
    private static final String supportedExoplayerContainers = "mp4 mkv m4v 3gp ts mpegts flv webm ts mts m2ts";

    public ForwardingLocalPlayback(Context context, ILogger logger, MediaService.UIMessenger messenger, boolean isVideo) {
        settings = new AppSettings(context);
        jsonSerializer = new GsonJsonSerializer();
        // Both backends are built up front and live as long as this object. Switching changes which
        // one receives calls, and a play stops the one left.
        mpvPlayer = new LocalPlaybackMpv(context, logger, messenger, isVideo);
        exoPlayer = new LocalPlaybackExoPlayer(context, logger, messenger);
        player = mpvPlayer;
    }

    public void updatePlayer() {
        // Calls stay with a backend that plays, buffers or is paused; a play stops it first when
        // the setting picks the other.
        if (player.getState() > PlaybackStateCompat.STATE_STOPPED) {
            return;
        }
        // The setting is read on every call, so a toggle applies at the first call made while the
        // backend is idle.
        if (settings.getUsingMPV()) {
            player = mpvPlayer;
        } else {
            player = exoPlayer;
        }
    }

    @Override
    public void play(MediaMetadataCompat item, long ptsToStartFrom, Bundle extras) {
        // Stops a backend that differs from the setting, without notifying listeners; once it
        // reports stopped, updatePlayer on the next line can switch to the other backend.
        if (player != (settings.getUsingMPV() ? mpvPlayer : exoPlayer)) player.stop(false);
        updatePlayer();

        // Extras must hold the media source JSON under "mediaSource"; it is deserialized here
        // before the call reaches the backend.
        String mediaSourceJson = extras.getString("mediaSource");
        MediaSourceInfo mediaSourceInfo = (MediaSourceInfo) jsonSerializer.DeserializeFromString(mediaSourceJson, MediaSourceInfo.class);
        if(mediaSourceInfo.getSupportsDirectPlay()) {
            // A missing container is treated as mkv, and the name is lowercased before the match.
            String container = mediaSourceInfo.getContainer() != null ? mediaSourceInfo.getContainer() : "mkv";
            // Both branches leave the player chosen by updatePlayer() in place
            if(supportedExoplayerContainers.contains(container.toLowerCase())) {
                LocalPlaybackMpv selectedPlayer = mpvPlayer;
            } else {
                LocalPlaybackMpv selectedPlayer = mpvPlayer;
            }
        }
        // Extras go to the backend unchanged, including the media source JSON.
        player.play(item, ptsToStartFrom, extras);
    }

    @Override
    public void seekTo(long positionMs) {
        updatePlayer();
        player.seekTo(positionMs);
    }

    @Override
    public void incrementSubtitleOffset(long offset) {
        updatePlayer();
        player.incrementSubtitleOffset(offset);
    }

    @Override
    public void onConfigurationChanged() {
        updatePlayer();
        player.onConfigurationChanged();
    }

    @Override
    public void setPlaybackRate(float speed) {
        updatePlayer();
        player.setPlaybackRate(speed);
    }

    @Override
    public void displayModeChanged() {
        updatePlayer();
        player.displayModeChanged();
    }

    @Override
    public void attachSurface(Surface surface) {
        updatePlayer();
        player.attachSurface(surface);
    }

    @Override
    public void detachSurface() {
        updatePlayer();
        player.detachSurface();
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        updatePlayer();
        player.setVideoOutputEnabled(enabled);
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
        updatePlayer();
        player.surfaceChanged(format, width, height);
    }

    @Override
    public void play(List<MediaMetadataCompat> queue, int windowStartIndex, Bundle extras) {
        // Same stop-then-switch step as the single-item play, so a queue can also start on the
        // newly chosen backend.
        if (player != (settings.getUsingMPV() ? mpvPlayer : exoPlayer)) player.stop(false);
        updatePlayer();
        player.play(queue, windowStartIndex, extras);
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        updatePlayer();
        player.queueItems(items);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        updatePlayer();
        player.queueItemsNext(items);
    }

    @Override
    public void setShuffleOn(boolean on) {
        updatePlayer();
        player.setShuffleOn(on);
    }

    @Override
    public void setRepeatMode(String repeatType) {
        updatePlayer();
        player.setRepeatMode(repeatType);
    }

    @Override
    public void movePlaylistItem(int indexFrom, int indexTo) {
        updatePlayer();
        player.movePlaylistItem(indexFrom, indexTo);
    }

    @Override
    public void skipToIndex(int index) {
        updatePlayer();
        player.skipToIndex(index);
    }

    @Override
    public void prevTrack() {
        updatePlayer();
        player.prevTrack();
    }

    @Override
    public void nextTrack() {
        updatePlayer();
        player.nextTrack();
    }

    @Override
    public void setAudioStreamIndex(int index) {
        updatePlayer();
        player.setAudioStreamIndex(index);
    }

    @Override
    public void setSubtitleStreamIndex(int index) {
        updatePlayer();
        player.setSubtitleStreamIndex(index);
    }

    @Override
    public void setSubtitleOffset(long ticks) {
        updatePlayer();
        player.setSubtitleOffset(ticks);
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        updatePlayer();
        return player.getCurrentItem();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        updatePlayer();
        return player.getPlaylist();
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
        updatePlayer();
        player.setVideoAspectRatio(aspectRatio);
    }

    @Override
    public void playPause() {
        updatePlayer();
        player.playPause();
    }

    @Override
    public void pause() {
        updatePlayer();
        player.pause();
    }

    @Override
    public void unPause() {
        updatePlayer();
        player.unPause();
    }

    @Override
    public void stop(boolean notifyListeners) {
        updatePlayer();
        player.stop(notifyListeners);
    }

    @Override
    public void seekRelative(long ms) {
        updatePlayer();
        player.seekRelative(ms);
    }

    @Override
    public void rewind() {
        updatePlayer();
        player.rewind();
    }

    @Override
    public void fastForward() {
        updatePlayer();
        player.fastForward();
    }

    @Override
    public void setShouldReportEvents(boolean shouldReport) {
        updatePlayer();
        player.setShouldReportEvents(shouldReport);
    }

    @Override
    public boolean hasMedia(String id) {
        updatePlayer();
        return player.hasMedia(id);
    }

    @Override
    public int getState() {
        // updatePlayer runs first, so after an idle switch the state comes from the newly chosen
        // backend.
        updatePlayer();
        return player.getState();
    }

    @Override
    public boolean isPlaying() {
        updatePlayer();
        return player.isPlaying();
    }

    @Override
    public long getCurrentStreamPosition() {
        updatePlayer();
        return player.getCurrentStreamPosition();
    }

    @Override
    public void destroyPlayer(Runnable callback) {
        // Only the backend that is current after updatePlayer receives this call.
        updatePlayer();
        player.destroyPlayer(callback);
    }

    @Override
    public void destroyPlayer() {
        updatePlayer();
        player.destroyPlayer();
    }

    @Override
    public void removePlaylistItem(int index) {
        updatePlayer();
        player.removePlaylistItem(index);
    }

    @Override
    public void setCallback(Callback callback) {
        // Kept so the target is up to date, though the callback below goes to both backends
        // whichever is current.
        updatePlayer();
        // A null callback detaches both backends, and a non-null one is given to both, so events
        // still arrive after a switch.
        if (callback == null) {
            mpvPlayer.setCallback(null);
            exoPlayer.setCallback(null);
        } else {
            mpvPlayer.setCallback(callback);
            exoPlayer.setCallback(callback);
        }
    }
}
