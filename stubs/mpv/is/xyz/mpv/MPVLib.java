/*
 * Stand-in for libmpv's JNI binding class: libmpv is native and cannot load under Robolectric.
 * This plain player keeps what the commands and properties set (options, properties, the
 * playlist and its position, the playback position) and decodes and plays nothing: the position
 * moves only by seeks.
 */
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one player's state in static fields that create resets; every call except setOptionString
 * and the typed getters and setters' own wrappers throws IllegalStateException before create or
 * after destroy.
 */
public final class MPVLib {
    private static final Map<String, String> properties = new HashMap<>();
    /** Each entry's own start option, in seconds. */
    private static final Map<String, Double> starts = new HashMap<>();
    private static List<String> playlist = new ArrayList<>();
    private static List<String> unshuffled = new ArrayList<>();
    private static int position = -1;
    private static double time;
    private static boolean created;

    private MPVLib() {
    }

    public static synchronized void create(Context context) {
        properties.clear();
        starts.clear();
        playlist = new ArrayList<>();
        unshuffled = new ArrayList<>();
        position = -1;
        time = 0;
        created = true;
    }

    public static void init() {
        check();
    }

    public static synchronized void destroy() {
        check();
        created = false;
    }

    private static void check() {
        if (!created) throw new IllegalStateException("mpv is not created");
    }

    public static synchronized void attachSurface(Surface target) {
        check();
    }

    public static synchronized void detachSurface() {
        check();
    }

    private static void go(int index) {
        position = playlist.isEmpty() ? -1 : index;
        time = position < 0 ? 0 : starts.getOrDefault(playlist.get(position), 0.0);
    }

    public static synchronized void command(String[] args) {
        check();
        switch (args[0]) {
            case "loadfile":
                // Any flag other than replace and insert-at appends, and the first entry added to
                // an empty playlist always starts, unlike mpv, where append adds an entry without
                // starting playback.
                if (args.length < 3 || args[2].equals("replace")) {
                    playlist.clear();
                    unshuffled.clear();
                    position = -1;
                }
                int at = args.length > 3 && args[2].equals("insert-at") ? Integer.parseInt(args[3]) : playlist.size();
                playlist.add(at, args[1]);
                unshuffled.add(args[1]);
                if (args.length > 4 && args[4].startsWith("start=")) starts.put(args[1], Double.parseDouble(args[4].substring(6)));
                if (position < 0) go(at);
                else if (at <= position) position++;
                break;
            case "playlist-next":
            case "playlist-prev": {
                int next = position + (args[0].equals("playlist-next") ? 1 : -1);
                if ("inf".equals(properties.get("loop-playlist"))) next = (next + playlist.size()) % playlist.size();
                if (next >= 0 && next < playlist.size()) go(next);
                break;
            }
            case "playlist-play-index":
                go(Integer.parseInt(args[1]));
                break;
            case "playlist-move": {
                // The entry takes the place of the entry at the second index.
                int from = Integer.parseInt(args[1]), to = Integer.parseInt(args[2]);
                String current = position < 0 ? null : playlist.get(position);
                playlist.add(to > from ? to - 1 : to, playlist.remove(from));
                if (current != null) position = playlist.indexOf(current);
                break;
            }
            case "playlist-remove": {
                int index = Integer.parseInt(args[1]);
                unshuffled.remove(playlist.remove(index));
                if (index < position) position--;
                else if (index == position) go(Math.min(position, playlist.size() - 1));
                break;
            }
            case "playlist-shuffle":
            case "playlist-unshuffle": {
                String current = position < 0 ? null : playlist.get(position);
                if (args[0].equals("playlist-shuffle")) Collections.shuffle(playlist);
                else playlist = new ArrayList<>(unshuffled);
                if (current != null) position = playlist.indexOf(current);
                break;
            }
            case "stop":
                playlist.clear();
                unshuffled.clear();
                go(-1);
                break;
            case "seek":
                // Only the exact flag absolute seeks absolutely; any other flag, such as
                // absolute-percent or absolute+exact, is taken as relative here, unlike mpv.
                time = Math.max(0, Double.parseDouble(args[1]) + (args.length > 2 && args[2].equals("absolute") ? 0 : time));
                break;
            case "add":
                properties.put(args[1], String.valueOf(Double.parseDouble(properties.getOrDefault(args[1], "0")) + Double.parseDouble(args[2])));
                break;
            default:
                throw new IllegalArgumentException("Unknown mpv command " + args[0]);
        }
    }

    public static synchronized void setOptionString(String name, String value) {
        properties.put(name, value);
    }

    public static synchronized void setPropertyString(String name, String value) {
        check();
        properties.put(name, value);
    }

    public static void setPropertyBoolean(String name, boolean value) {
        setPropertyString(name, value ? "yes" : "no");
    }

    public static void setPropertyDouble(String name, double value) {
        setPropertyString(name, String.valueOf(value));
    }

    public static synchronized String getPropertyString(String name) {
        check();
        if (name.equals("time-pos")) return String.valueOf(time);
        if (name.equals("playlist-pos")) return String.valueOf(position);
        if (name.equals("playlist-count")) return String.valueOf(playlist.size());
        if (name.equals("path")) return position < 0 ? null : playlist.get(position);
        if (name.matches("playlist/\\d+/filename")) return playlist.get(Integer.parseInt(name.split("/")[1]));
        return properties.get(name);
    }

    public static boolean getPropertyBoolean(String name) {
        return "yes".equals(getPropertyString(name));
    }

    /**
     * A property with no value makes Double.parseDouble throw NullPointerException in this stub,
     * where the binding returns a null Double.
     */
    public static double getPropertyDouble(String name) {
        return Double.parseDouble(getPropertyString(name));
    }

    public static int getPropertyInt(String name) {
        return Integer.parseInt(getPropertyString(name));
    }
}
