package com.mb.android.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.mb.android.logging.AndroidLogger;

/**
 * The app's media service: a bound client gets the local playback, and the playback's events
 * through the Messenger that the client hands in with the bind intent.
 */
public class MediaService extends Service implements Playback.Callback {
    public static final String EXTRA_MESSENGER = "messenger";
    public static final String EXTRA_IS_VIDEO = "isVideo";

    private ForwardingLocalPlayback playback;
    private UIMessenger messenger;

    public class LocalBinder extends Binder {
        public Playback getPlayback() {
            return playback;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        messenger = new UIMessenger((Messenger) intent.getParcelableExtra(EXTRA_MESSENGER));
        playback = new ForwardingLocalPlayback(this, new AndroidLogger("MediaService"), messenger, intent.getBooleanExtra(EXTRA_IS_VIDEO, true));
        playback.setCallback(this);
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        if (playback != null) playback.destroyPlayer();
        super.onDestroy();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        messenger.send(UIMessenger.MSG_STATE, state, 0, null);
    }

    @Override
    public void onCompletion() {
        messenger.send(UIMessenger.MSG_COMPLETION, 0, 0, null);
    }

    @Override
    public void onError(String error) {
        messenger.send(UIMessenger.MSG_ERROR, 0, 0, error);
    }

    /** Sends the bound client what it shows: playback events, the video size and subtitles. */
    public static class UIMessenger {
        public static final int MSG_STATE = 1;
        public static final int MSG_COMPLETION = 2;
        public static final int MSG_ERROR = 3;
        /** arg1 the width, arg2 the height. */
        public static final int MSG_VIDEO_SIZE = 4;
        /** obj the subtitle text now shown, "" for none. */
        public static final int MSG_SUBTITLE = 5;

        private final Messenger client;

        public UIMessenger(Messenger client) {
            this.client = client;
        }

        public void send(int what, int arg1, int arg2, Object obj) {
            if (client == null) return;
            try {
                client.send(Message.obtain(null, what, arg1, arg2, obj));
            } catch (RemoteException error) {
                Log.w("MediaService", "The client is gone", error);
            }
        }
    }
}
