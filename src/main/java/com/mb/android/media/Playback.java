package com.mb.android.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import java.util.List;

/**
 * Local playback of media items. Items are named by METADATA_KEY_MEDIA_ID and streamed from
 * METADATA_KEY_MEDIA_URI; states are PlaybackStateCompat states.
 */
public interface Playback {

    interface Callback {
        void onPlaybackStatusChanged(int state);

        void onCompletion();

        void onError(String error);
    }

    void play(MediaMetadataCompat item, long ptsToStartFrom, Bundle extras);

    void play(List<MediaMetadataCompat> queue, int windowStartIndex, Bundle extras);

    void queueItems(List<MediaMetadataCompat> items);

    void queueItemsNext(List<MediaMetadataCompat> items);

    void movePlaylistItem(int indexFrom, int indexTo);

    void removePlaylistItem(int index);

    void skipToIndex(int index);

    void prevTrack();

    void nextTrack();

    void setShuffleOn(boolean on);

    /** "RepeatOne", "RepeatAll", or anything else for no repeat. */
    void setRepeatMode(String repeatType);

    List<MediaMetadataCompat> getPlaylist();

    MediaMetadataCompat getCurrentItem();

    boolean hasMedia(String id);

    void playPause();

    void pause();

    void unPause();

    void stop(boolean notifyListeners);

    void seekTo(long positionMs);

    void seekRelative(long ms);

    void rewind();

    void fastForward();

    void setPlaybackRate(float speed);

    int getState();

    boolean isPlaying();

    long getCurrentStreamPosition();

    /** The index among the item's audio tracks; below 0 for none. */
    void setAudioStreamIndex(int index);

    /** The index among the item's subtitle tracks; below 0 for none. */
    void setSubtitleStreamIndex(int index);

    /** The subtitle delay in ticks of 100 ns. */
    void setSubtitleOffset(long ticks);

    /** Adds ticks of 100 ns to the subtitle delay. */
    void incrementSubtitleOffset(long offset);

    /** "auto", or an aspect ratio such as "16:9". */
    void setVideoAspectRatio(String aspectRatio);

    void attachSurface(Surface surface);

    void detachSurface();

    void surfaceChanged(int format, int width, int height);

    void setVideoOutputEnabled(boolean enabled);

    void displayModeChanged();

    void onConfigurationChanged();

    void setCallback(Callback callback);

    void setShouldReportEvents(boolean shouldReport);

    void destroyPlayer();

    void destroyPlayer(Runnable callback);
}
