/*
 * Serves two roles: a helper library of static methods for the other Robolectric tests, and,
 * through main, a command loop that a person or script drives from standard input. run builds
 * MainActivity and a DanmakuServer, and a reader thread queues input lines. Every 20 ms the loop
 * dispatches one command, pumps the main looper, starts the services that the app asked for, and
 * prints and removes each script recorded in Scripts.SENT. The state shared across calls lives in
 * static fields: the recorded scripts, the download and media service controllers, and the start
 * counter.
 */
package com.mb.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cc.fenravio.aniya.ExtensionBridge;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.mb.android.download.exo.ExoDownloadService;
import com.mb.android.media.MediaService;
import com.mb.android.media.Playback;
import com.mb.android.sync.AppSettings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.AndroidKeyStoreStub;
import stub.DanmakuServer;
import stub.DocumentProviderStub;

/**
 * The host's part under Robolectric: starts the app and feeds it, line by line from standard
 * input, what the page's script or the system would do. Run it in a JVM of its own (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class AppHost {
    /**
     * The one download service controller, reused by later startServices calls until its
     * application changes or it stops itself.
     */
    private static ServiceController<ExoDownloadService> downloads;
    /**
     * Last media service bound by bindMedia; run destroys it on quit.
     */
    private static ServiceController<MediaService> media;
    /**
     * startId counter for onStartCommand; it only grows, so every start gets a new id.
     */
    private static int starts;

    /** Records every script that the app sends to its web view. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * A copy-on-write list iterates over a snapshot, so reply can scan it while scripts are
         * added and run removes from the front.
         */
        public static final List<String> SENT = new CopyOnWriteArrayList<>();

        /**
         * Calls the shadow's own evaluateJavascript first, so behaviour is unchanged and only
         * recording is added.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            SENT.add(script);
        }
    }

    public static void main(String[] args) {
        // Running through JUnitCore puts run under the Robolectric runner, which provides the
        // Android environment; the exit code is 0 only when every test passed.
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the main looper and its clock move on for a few milliseconds of real and fake time. */
    public static void pump(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Each step advances 10 ms of looper time and sleeps 2 ms of real time so that other
            // threads can progress; pump(100) is one second of looper time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** Pumps until the bridge answers request id and returns its script, or null when it does not. */
    public static String reply(String id, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Checks before pumping, so a reply already sent returns at once. The quote after the
            // id keeps id 1 from matching a reply to 12. Matched scripts are not removed.
            for (String script : Scripts.SENT) if (script.contains("receive(\"" + id + "\"")) return script;
            pump(1);
        }
        return null;
    }

    /** Starts the app's download service with each intent the app sent it, as the system would. */
    public static void startServices() {
        // A service of an earlier application (an earlier test) is gone with it; one that stopped
        // itself is destroyed.
        if (downloads != null && downloads.get().getApplication() != RuntimeEnvironment.getApplication()) downloads = null;
        // A service that called stopSelf is destroyed, so the next intent creates a new one, as on
        // a device.
        if (downloads != null && shadowOf(downloads.get()).isStoppedBySelf()) {
            downloads.destroy();
            downloads = null;
        }
        // Drains every intent queued since the last call; the first one also creates the service
        // when none is alive.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            if (downloads == null) downloads = Robolectric.buildService(ExoDownloadService.class, intent).create();
            downloads.withIntent(intent).startCommand(0, ++starts);
        }
    }

    /** Gives the active network the validation that the download requirements ask for. */
    public static void validateNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without the VALIDATED capability the download requirements would keep downloads waiting.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The action of that title on the posted notifications. */
    public static PendingIntent action(String title) {
        // Returns the first match across all notifications, or null when no action has that title;
        // run's send on null throws, and its catch prints that.
        for (Notification notification : notifications())
            if (notification.actions != null) for (Notification.Action action : notification.actions)
                if (action.title.toString().equals(title)) return action.actionIntent;
        return null;
    }

    /** Binds the media service as a client would, handing in that messenger; returns its playback. */
    public static Playback bindMedia(Messenger client) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaService.class).putExtra(MediaService.EXTRA_MESSENGER, client);
        // Each call creates a new service and overwrites media; run only binds once because it
        // checks for an existing playback.
        media = Robolectric.buildService(MediaService.class, intent).create();
        // The binder is cast to MediaService.LocalBinder, so this works only in the same process,
        // as under Robolectric.
        return ((MediaService.LocalBinder) media.get().onBind(intent)).getPlayback();
    }

    public static MediaMetadataCompat item(String url) {
        // Both the media id and the URI are the URL, so ids prints items as their URLs.
        return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url).build();
    }

    /** The extras of a direct-play source in the container that the URL's extension names. */
    public static Bundle extras(String url) {
        Bundle extras = new Bundle();
        extras.putString("mediaSource", "{\"SupportsDirectPlay\":true,\"Container\":\"" + url.substring(url.lastIndexOf('.') + 1) + "\"}");
        return extras;
    }

    public static void useMpv(boolean on) {
        // commit writes synchronously, and AppSettings reads the preference on every call, so the
        // next getUsingMPV sees the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AppSettings.USING_MPV, on).commit();
    }

    /** Calls the Playback method of that name with no argument or one number, flag or text. */
    private static Object call(Playback playback, String name, String arg) throws Exception {
        for (Method method : Playback.class.getMethods()) {
            // Matches by name and by argument count, 0 or 1; when overloads share both, the first
            // that getMethods returns wins.
            if (!method.getName().equals(name) || method.getParameterCount() != (arg == null ? 0 : 1)) continue;
            if (arg == null) return method.invoke(playback);
            Class<?> type = method.getParameterTypes()[0];
            // Converts by the parameter's primitive type, so "5000" becomes a Long for a long
            // parameter; every other type receives the text unchanged.
            return method.invoke(playback, type == int.class ? Integer.valueOf(arg) : type == long.class ? Long.valueOf(arg)
                : type == float.class ? Float.valueOf(arg) : type == boolean.class ? Boolean.valueOf(arg) : arg);
        }
        // Reached only when no method has that name and count; run prints the exception as an
        // error line.
        throw new NoSuchMethodException(name);
    }

    /** Items as their ids, lists of items as lists of ids. */
    public static Object ids(Object value) {
        // Recurses, so nested lists become nested lists of ids; values that are neither items nor
        // lists pass through unchanged.
        if (value instanceof MediaMetadataCompat) return ((MediaMetadataCompat) value).getDescription().getMediaId();
        if (!(value instanceof List)) return value;
        List<Object> ids = new ArrayList<>();
        for (Object item : (List<?>) value) ids.add(ids(item));
        return ids;
    }

    public static BridgeWebView web(Activity activity) {
        // Relies on the bridge web view being the first child of the content view.
        return (BridgeWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Answers the open document picker with a file, or cancels it for null. */
    public static void pick(Activity activity, File file) throws InterruptedException {
        // Registers the provider that answers DocumentProviderStub URIs, so the app can open the
        // picked file.
        Robolectric.setupContentProvider(DocumentProviderStub.class, DocumentProviderStub.AUTHORITY);
        ShadowActivity.IntentForResult started;
        // Waits up to 500 steps for the picker to start; if none does, started stays null and the
        // next line throws.
        for (int i = 0; (started = shadowOf(activity).getNextStartedActivityForResult()) == null && i < 500; i++) pump(1);
        Intent picker = started.intent;
        // A file becomes RESULT_OK with its provider URI as data; null becomes RESULT_CANCELED
        // with no data.
        shadowOf(activity).receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(DocumentProviderStub.uri(file)));
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        // The danmaku.port system property fixes the port; without it the server is constructed
        // with 0.
        DanmakuServer danmaku = new DanmakuServer(Integer.getInteger("danmaku.port", 0));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        ExtensionBridge bridge = (ExtensionBridge) shadowOf(web(activity)).getJavascriptInterface("AniyaNative");
        // Done before any download command, so downloads are not held back waiting for a validated
        // network.
        validateNetwork();
        System.out.println("page: " + web(activity).getUrl());
        System.out.println("danmaku server: " + danmaku.url());
        Playback playback = null;
        String importId = null;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = input.readLine()) != null;) lines.add(line);
            } catch (Exception ignored) {}
            // End of input, or a read failure, queues quit so the loop ends and tears down.
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Polling with a timeout keeps the loop pumping and printing scripts while no command
            // arrives.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                String[] words = line.trim().split("\\s+", 3);
                try {
                    // Splitting into at most three words keeps a request's JSON whole in words[2];
                    // action and play take the rest of the trimmed line, so substring(7) skips
                    // "action " and substring(5) skips "play ".
                    if (words[0].equals("quit")) break;
                    else if (words[0].equals("request")) {
                        // Waits for the reply (an import's after the pick), so that lines from a
                        // file run in order.
                        bridge.request(words[1], words[2]);
                        // An import's reply comes only after the picker is answered, so its id is
                        // kept for the next pick command.
                        if (words[2].contains("\"import\"")) importId = words[1];
                        else reply(words[1], 3000);
                    }
                    else if (words[0].equals("dialog")) bridge.dialog(Boolean.parseBoolean(words[1]));
                    else if (words[0].equals("hero")) bridge.hero(Boolean.parseBoolean(words[1]));
                    else if (words[0].equals("back")) {
                        activity.onBackPressed();
                        System.out.println(activity.isFinishing() ? "back: the activity finishes" : "back: taken by the page");
                    } else if (words[0].equals("pick")) {
                        pick(activity, words[1].equals("cancel") ? null : new File(words[1]));
                        // A pick with no import before it passes a null id, and reply then
                        // searches for the text null.
                        reply(importId, 3000);
                    }
                    else if (words[0].equals("download"))
                        DownloadService.sendAddDownload(activity, ExoDownloadService.class, new DownloadRequest.Builder(words[1], Uri.parse(words[1])).build(), true);
                    else if (words[0].equals("action")) action(line.trim().substring(7)).send();
                    else if (words[0].equals("notifications")) for (Notification notification : notifications()) {
                        Bundle extras = notification.extras;
                        // Shows the big text when present and otherwise the plain text; only the
                        // first action's title is printed.
                        System.out.println("notification: " + extras.get(Notification.EXTRA_TITLE) + " | " + (extras.containsKey(Notification.EXTRA_BIG_TEXT) ? extras.get(Notification.EXTRA_BIG_TEXT) : extras.get(Notification.EXTRA_TEXT))
                            + " | progress " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                            + (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " indeterminate" : "")
                            + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " | ongoing" : "")
                            + (notification.actions == null ? "" : " | action " + notification.actions[0].title));
                    }
                    else if (words[0].equals("mpv")) useMpv(Boolean.parseBoolean(words[1]));
                    else if (words[0].equals("play")) {
                        // The handler runs on the main looper, so events print during pump; the
                        // message's what indexes the name array, so only 0 to 5 are named.
                        if (playback == null) playback = bindMedia(new Messenger(new Handler(Looper.getMainLooper(), message -> {
                            System.out.println("event: " + new String[] {"", "state", "completion", "error", "video size", "subtitle"}[message.what]
                                + " " + message.arg1 + " " + message.arg2 + " " + message.obj);
                            return true;
                        })));
                        List<MediaMetadataCompat> queue = new ArrayList<>();
                        for (String url : line.trim().substring(5).trim().split("\\s+")) queue.add(item(url));
                        // The first URL's extension chooses the container for the whole queue, and
                        // playback starts at index 0.
                        playback.play(queue, 0, extras(words[1]));
                    } else if (words[0].equals("call")) {
                        // Before the first play, playback is null; invoking on it throws, and the
                        // catch prints that.
                        Object result = call(playback, words[1], words.length > 2 ? words[2] : null);
                        Object current = playback.getCurrentItem();
                        System.out.println("result: " + ids(result) + " | state " + playback.getState() + " | position " + playback.getCurrentStreamPosition()
                            + " | item " + ids(current));
                    }
                    else System.out.println("unknown command: " + words[0]);
                } catch (Exception error) {
                    System.out.println("error: " + error);
                }
            }
            pump(1);
            // Run after every pump, so an intent sent during a command or by a posted task reaches
            // the download service within one loop.
            startServices();
            while (!Scripts.SENT.isEmpty()) System.out.println("js: " + Scripts.SENT.remove(0));
        }
        app.pause().stop().destroy();
        if (media != null) media.destroy();
        // A few pumps let the teardown's posted work run before the server stops.
        pump(5);
        danmaku.stop();
        System.out.println("stopped");
    }
}
