/*
 * Robolectric tests that drive one Playback, bound through AppHost, against both backends:
 * ExoPlayer and mpv. AppHost.useMpv is set before each play to pick the backend. Each test starts
 * with five one-second WAV files in the app cache and a Messenger whose main-looper Handler
 * records every UI message in events. Results that arrive later are awaited with until or
 * AppHost.pump and then found with sent. Results that arrive at once are read straight from MPVLib
 * properties or from the ExoPlayer held in Playback's private exoPlayer field. Loops over both
 * backends reuse the same playback, so each play there also switches backend.
 */
package com.mb.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.mb.android.AppHost;

import is.xyz.mpv.MPVLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Holds copies of every message the UI messenger received, in arrival order; it fills only
     * while the main looper runs, which is why tests pump before calling sent.
     */
    private final List<Message> events = new ArrayList<>();
    private final List<String> files = new ArrayList<>();
    private Playback playback;

    @Before
    public void bind() throws Exception {
        // Files a to e become indexes 0 to 4, and their paths sort in that same order, which the
        // shuffle check in queueCallsOnEachBackend relies on.
        for (String name : new String[] {"a", "b", "c", "d", "e"}) files.add(wav(name));
        AppHost.useMpv(false);
        // Message.obtain copies each message because the looper recycles the original once
        // handleMessage returns.
        playback = AppHost.bindMedia(new Messenger(new Handler(Looper.getMainLooper(), message -> events.add(Message.obtain(message)))));
    }

    /** One second of 8 kHz mono 16-bit silence. */
    private static String wav(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".wav");
        // Each 16-bit mono frame takes 2 bytes, so the 16000 zero bytes make 8000 frames, exactly
        // 1 s at 8 kHz, the length near which the ExoPlayer fast-forward check lands.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, file);
        return file.getAbsolutePath();
    }

    private List<MediaMetadataCompat> items(int... indexes) {
        List<MediaMetadataCompat> items = new ArrayList<>();
        for (int index : indexes) items.add(AppHost.item(files.get(index)));
        return items;
    }

    private LocalPlaybackExoPlayer exo() {
        // The private exoPlayer field is read by reflection, so renaming that field in Playback
        // breaks every ExoPlayer check here.
        return ReflectionHelpers.getField(playback, "exoPlayer");
    }

    private static void until(BooleanSupplier condition) throws Exception {
        // The condition is checked before each single pump, and the test fails after 3000 pumps.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) return;
            AppHost.pump(1);
        }
        fail("Timed out");
    }

    private Message sent(int what, int arg1) {
        // The first match is returned, so a test that looks for a later message of the same kind
        // clears events first.
        for (Message message : events) if (message.what == what && message.arg1 == arg1) return message;
        return null;
    }

    private List<Object> ids() {
        // The unchecked cast lets the result be compared with lists from AppHost.ids and sorted
        // raw in the shuffle check.
        return (List<Object>) AppHost.ids(playback.getPlaylist());
    }

    private Object current() {
        return AppHost.ids(playback.getCurrentItem());
    }

    @Test
    public void playGoesToTheBackendThatTheSettingPicks() throws Exception {
        // ExoPlayer plays here because bind turned mpv off; a position above 0 proves it really
        // plays.
        playback.play(AppHost.item(files.get(0)), 0, AppHost.extras(files.get(0)));
        until(() -> playback.getCurrentStreamPosition() > 0);
        assertNotNull(sent(MediaService.UIMessenger.MSG_STATE, PlaybackStateCompat.STATE_PLAYING));
        // The next play takes the setting and stops the other backend; a source may name no container.
        AppHost.useMpv(true);
        Bundle noContainer = new Bundle();
        noContainer.putString("mediaSource", "{\"SupportsDirectPlay\":true}");
        events.clear();
        // 250 is the start position in ms, and mpv must report it at once, with no pumping.
        playback.play(AppHost.item(files.get(1)), 250, noContainer);
        assertEquals(files.get(1), MPVLib.getPropertyString("path"));
        assertEquals(250, playback.getCurrentStreamPosition());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, exo().getState());
        // Until it is idle, calls and events stay with the backend that plays.
        AppHost.useMpv(false);
        playback.pause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playback.getState());
        // The PAUSED message reaches events only after the main looper runs.
        AppHost.pump(1);
        assertNotNull(sent(MediaService.UIMessenger.MSG_STATE, PlaybackStateCompat.STATE_PAUSED));
    }

    @Test
    public void queueCallsOnEachBackend() throws Exception {
        // The same playback runs the whole sequence on ExoPlayer and then on mpv; the second play
        // switches backend and replaces the queue.
        for (boolean mpv : new boolean[] {false, true}) {
            AppHost.useMpv(mpv);
            // The playlist starts as 0,1,2 with index 1 (file b) current.
            playback.play(items(0, 1, 2), 1, AppHost.extras(files.get(0)));
            playback.queueItems(items(3));
            // An item queued next goes right after the current item, ahead of the appended one:
            // 0,1,4,2,3.
            playback.queueItemsNext(items(4));
            assertEquals(AppHost.ids(items(0, 1, 4, 2, 3)), ids());
            // Moves take positions, not items: from 4 to 0 gives 3,0,1,4,2, then from 1 to 2 gives
            // 3,1,0,4,2.
            playback.movePlaylistItem(4, 0);
            playback.movePlaylistItem(1, 2);
            assertEquals(AppHost.ids(items(3, 1, 0, 4, 2)), ids());
            // Removing an item that is not current keeps file b current, now at index 0.
            playback.removePlaylistItem(0);
            assertEquals(AppHost.ids(items(1, 0, 4, 2)), ids());
            assertEquals(files.get(1), current());
            // Index 3 is file c; previous goes to index 2 (file e), and next returns to c.
            playback.skipToIndex(3);
            playback.prevTrack();
            assertEquals(files.get(4), current());
            playback.nextTrack();
            assertEquals(files.get(2), current());
            assertTrue(playback.hasMedia(files.get(0)));
            assertFalse(playback.hasMedia(files.get(3)));
            playback.setRepeatMode("RepeatAll");
            // With RepeatAll, next from the last index wraps to index 0, file b.
            playback.nextTrack();
            assertEquals(files.get(1), current());
            // Shuffling must keep file b current and keep the same items; sorting gives back
            // 0,1,2,4 because the paths a to e sort that way.
            playback.setShuffleOn(true);
            assertEquals(files.get(1), current());
            List<Object> shuffled = ids();
            Collections.sort((List) shuffled);
            assertEquals(AppHost.ids(items(0, 1, 2, 4)), shuffled);
        }
    }

    @Test
    public void transportAndState() throws Exception {
        for (boolean mpv : new boolean[] {false, true}) {
            AppHost.useMpv(mpv);
            playback.play(items(0, 1), 0, AppHost.extras(files.get(0)));
            until(() -> playback.isPlaying());
            playback.pause();
            assertEquals(PlaybackStateCompat.STATE_PAUSED, playback.getState());
            playback.unPause();
            assertTrue(playback.isPlaying());
            playback.playPause();
            assertEquals(PlaybackStateCompat.STATE_PAUSED, playback.getState());
            // seekRelative adds to the new position: 500 + 200 = 700 ms, read back without
            // pumping.
            playback.seekTo(500);
            playback.seekRelative(200);
            assertEquals(700, playback.getCurrentStreamPosition());
            playback.rewind();
            assertEquals(0, playback.getCurrentStreamPosition());
            // The backends differ here: mpv must report exactly 15000 ms, ExoPlayer 1000 ms give
            // or take 50, the length of the one-second file.
            playback.fastForward();
            assertEquals(mpv ? 15000 : 1000, playback.getCurrentStreamPosition(), mpv ? 0 : 50);
            playback.setPlaybackRate(1.5f);
            // Speed is read from each backend itself: mpv's speed property or ExoPlayer's playback
            // parameters.
            assertEquals(1.5, mpv ? MPVLib.getPropertyDouble("speed") : exo().player.getPlaybackParameters().speed, 0);
            playback.stop(true);
            assertEquals(PlaybackStateCompat.STATE_STOPPED, playback.getState());
        }
        // Messages from both rounds are checked only now, after one pump, and a STOPPED from
        // either round satisfies the check.
        AppHost.pump(1);
        assertNotNull(sent(MediaService.UIMessenger.MSG_STATE, PlaybackStateCompat.STATE_STOPPED));
    }

    @Test
    public void tracksAndPictureOnMpv() {
        AppHost.useMpv(true);
        // Nothing waits on mpv: every property below must read back right after the calls.
        playback.play(items(0), 0, AppHost.extras(files.get(0)));
        playback.setAudioStreamIndex(1);
        playback.setSubtitleStreamIndex(-1);
        // Offsets count 10000000 per second, so 5000000 plus 2500000 makes 7500000, which mpv must
        // hold as a sub-delay of 0.75 s.
        playback.setSubtitleOffset(5000000);
        playback.incrementSubtitleOffset(2500000);
        playback.setVideoAspectRatio("16:9");
        playback.setVideoOutputEnabled(false);
        playback.attachSurface(new Surface(new SurfaceTexture(0)));
        playback.surfaceChanged(0, 1920, 1080);
        playback.displayModeChanged();
        // The expected values tie each call to its property. Audio index 1 gives aid 2, subtitle
        // -1 gives sid no and disabled video gives vid no. The attached surface sets vo to gpu and
        // its size, and displayModeChanged sets a 60 fps override.
        assertEquals(Arrays.asList("2", "no", 0.75, "16:9", "no", "gpu", "1920x1080", 60.0), Arrays.asList(MPVLib.getPropertyString("aid"), MPVLib.getPropertyString("sid"),
            MPVLib.getPropertyDouble("sub-delay"), MPVLib.getPropertyString("video-aspect-override"), MPVLib.getPropertyString("vid"), MPVLib.getPropertyString("vo"),
            MPVLib.getPropertyString("android-surface-size"), MPVLib.getPropertyDouble("display-fps-override")));
        // Detaching must set vo to null, and the auto aspect must reset the override to -1.
        playback.detachSurface();
        playback.setVideoAspectRatio("auto");
        assertEquals("null", MPVLib.getPropertyString("vo"));
        assertEquals("-1", MPVLib.getPropertyString("video-aspect-override"));
    }

    @Test
    public void tracksAndPictureOnExoPlayer() throws Exception {
        playback.play(items(0), 0, AppHost.extras(files.get(0)));
        // Track choices need known tracks, so the test waits until ExoPlayer reports some.
        until(() -> !exo().player.getCurrentTracks().isEmpty());
        playback.setAudioStreamIndex(0);
        playback.setSubtitleStreamIndex(-1);
        playback.setVideoOutputEnabled(false);
        playback.setVideoAspectRatio("16:9");
        // Only the audio choice becomes an override; turning subtitles and video off instead adds
        // their types to the disabled set.
        assertEquals(1, exo().player.getTrackSelectionParameters().overrides.size());
        assertTrue(exo().player.getTrackSelectionParameters().disabledTrackTypes.containsAll(Arrays.asList(C.TRACK_TYPE_TEXT, C.TRACK_TYPE_VIDEO)));
        // A fixed 16:9 aspect maps to scale to fit with cropping.
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, exo().player.getVideoScalingMode());
        playback.surfaceChanged(0, 1920, 1080);
        AppHost.pump(1);
        // surfaceChanged must answer the UI with a video size message whose arg1 is 0.
        assertNotNull(sent(MediaService.UIMessenger.MSG_VIDEO_SIZE, 0));
        // Subtitles reach the UI as late as the offset says: 0.5 s.
        playback.setSubtitleOffset(2500000);
        playback.incrementSubtitleOffset(2500000);
        // The cue goes straight into the listener, with presentation time 0, without any playback
        // behind it.
        exo().onCues(new CueGroup(Arrays.asList(new Cue.Builder().setText("hi").build()), 0));
        AppHost.pump(40);
        // The text is absent after 40 pumps and present after 20 more, so the 0.5 s delay falls
        // between the two checks.
        assertNull(sent(MediaService.UIMessenger.MSG_SUBTITLE, 0));
        AppHost.pump(20);
        assertEquals("hi", sent(MediaService.UIMessenger.MSG_SUBTITLE, 0).obj);
    }

    @Test
    public void callbacksAndTheEnd() throws Exception {
        // The count sits in an array so the anonymous callback can change it.
        int[] mpvStates = {0};
        AppHost.useMpv(true);
        playback.setCallback(new Playback.Callback() {
            @Override public void onPlaybackStatusChanged(int state) { mpvStates[0]++; }
            @Override public void onCompletion() { }
            @Override public void onError(String error) { }
        });
        playback.play(items(0), 0, AppHost.extras(files.get(0)));
        // On mpv, play must give exactly one status change to the callback, with no pumping.
        assertEquals(1, mpvStates[0]);
        playback.setShouldReportEvents(false);
        playback.pause();
        // With reporting off, pause must not reach the callback.
        assertEquals(1, mpvStates[0]);
        playback.setCallback(null);
        playback.setShouldReportEvents(true);
        // unPause must not throw while the callback is null.
        playback.unPause();
        AppHost.useMpv(false);
        playback.play(items(0), 0, AppHost.extras(files.get(0)));
        // The ExoPlayer play adds nothing to the count, even after pumping, since the counting
        // callback is gone.
        AppHost.pump(50);
        assertEquals(1, mpvStates[0]);
        // No UI message arrives at any point in this test, so once setCallback is used, the
        // messenger from bind receives nothing.
        assertTrue(events.isEmpty());
        boolean[] ended = {false};
        // On ExoPlayer, the completion runnable must already have run when destroyPlayer returns.
        playback.destroyPlayer(() -> ended[0] = true);
        assertTrue(ended[0]);
        AppHost.useMpv(true);
        // The plain destroyPlayer on mpv must end MPVLib, so its property reads then throw
        // IllegalStateException.
        playback.destroyPlayer();
        try {
            MPVLib.getPropertyString("path");
            fail("mpv still runs");
        } catch (IllegalStateException expected) { }
    }
}
