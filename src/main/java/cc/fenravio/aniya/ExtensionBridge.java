/*
 * Exposes native services to a web page hosted in an Activity. A JavaScript interface takes JSON
 * requests, runs them on a three-thread pool and answers later by injecting a receive() call that
 * carries an ok/value or ok/error envelope. The requests cover several areas: danmaku provider
 * setup, credentials encrypted through the Android keystore, HTTP API calls backed by a hashed
 * on-disk response cache, matching of local video files, document import, edge-to-edge window
 * switching and viewport inspection. A shared revision counter ties each in-flight request to the
 * setup it started with, and cancel, credential clearing, provider changes and destroy bump it and
 * disconnect open connections. The static attach(), back(), result() and destroy() methods are the
 * Activity-facing entry points, looked up by Activity in a weak map.
 */
package cc.fenravio.aniya;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExtensionBridge {
    /**
     * Request code passed to startActivityForResult in pick(), and matched in result() to
     * recognise the picker's answer.
     */
    private static final int PICK = 0x6a06;
    /**
     * 64 MiB, which is 67,108,864 bytes; it caps both every stream read through bytes() and the
     * declared size of an imported document.
     */
    private static final int MAX = 64 * 1024 * 1024;
    /**
     * Maps each Activity to its bridge so the static entry points can find it; weak keys let an
     * entry drop out once its Activity is collected.
     */
    private static final Map<Activity, ExtensionBridge> INSTANCES = Collections.synchronizedMap(new WeakHashMap<Activity, ExtensionBridge>());
    private final WeakReference<Activity> activity;
    /**
     * The hosting web object; every call on it goes through reflection, so only the method names
     * used here are required of it.
     */
    private final Object web;
    /**
     * Runs request work off the UI thread; at most three operations run at once and the rest wait
     * in the queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Connections now open in download(), kept so that cancel() can disconnect them; reads and
     * writes that must agree with cancel() lock on this set.
     */
    private final Set<HttpURLConnection> active = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    /**
     * Bumped by every cancelling action; a request records the value in context() and fails in
     * checkRevision() once the value moves on.
     */
    private final AtomicInteger revision = new AtomicInteger();
    /**
     * Holds provider.json, token.bin and official.bin.
     */
    private final File root;
    /**
     * Holds cached API responses, named by the hex SHA-256 of the request key.
     */
    private final File cache;
    /**
     * Id of the request waiting on the document picker, or null; only one import may be pending at
     * a time.
     */
    private volatile String pendingImport;
    /**
     * Set by the page through dialog() and read by back() to decide whether a back press closes a
     * dialog.
     */
    private volatile boolean dialogOpen;
    /**
     * Current provider settings; context() and status() read it, and only provider-save replaces
     * it.
     */
    private volatile JSONObject provider;
    /**
     * This flag and the saved* fields below are touched only from UI-thread code in setHero() and
     * viewportStatus(); the saved values hold what activation changed, so deactivation can put it
     * back.
     */
    private boolean heroActive;
    private int savedLayoutFlags;
    private int savedCutoutMode;
    private int savedWindowFlags;
    private boolean savedStatusContrast;
    private int savedStatusColor;

    private ExtensionBridge(Activity owner, Object target) throws Exception {
        activity = new WeakReference<Activity>(owner);
        web = target;
        root = new File(owner.getFilesDir(), "aniya-danmaku");
        root.mkdirs();
        cache = new File(owner.getCacheDir(), "aniya-danmaku");
        cache.mkdirs();
        // A missing, unreadable or malformed provider.json all end in the default provider: the
        // official service with an empty baseUrl.
        try {
            provider = new JSONObject(read(new File(root, "provider.json")));
        } catch (Exception missing) {
            provider = new JSONObject().put("type", "dandanplay").put("baseUrl", "");
        }
    }

    /**
     * Creates the bridge, registers it with the web object and records it for the static entry
     * points; any failure is only logged, so the page simply sees no interface.
     */
    public static void attach(Activity owner, Object web) {
        try {
            ExtensionBridge bridge = new ExtensionBridge(owner, web);
            // The bridge is exposed to page scripts as AniyaNative; the map entry is added only
            // after this reflective call has succeeded.
            web.getClass().getMethod("addJavascriptInterface", Object.class, String.class).invoke(web, bridge, "AniyaNative");
            INSTANCES.put(owner, bridge);
        } catch (Exception error) {
            Log.e("Aniya", "Cannot attach extension", error);
        }
    }

    // Only the bundled page may talk to the bridge.
    private boolean trusted() {
        try {
            Object value = web.getClass().getMethod("getURL").invoke(web);
            // Accepts the exact bundled asset URL, optionally followed by a query or fragment, so
            // index.html#/settings passes while index.html/extra or any remote page fails; a
            // reflection error counts as a mismatch.
            return String.valueOf(value).matches("^file:///android_asset/www/index\\.html(?:[?#].*)?$");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Every reply goes through here. It is dropped if the Activity is gone or finishing, and the
     * page URL is checked again on the UI thread just before the script is sent.
     */
    private void deliver(final String id, final boolean ok, final Object value) {
        Activity owner = activity.get();
        if (owner == null || owner.isFinishing()) return;
        owner.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!trusted()) return;
                try {
                    // A failure carries its payload under error rather than value, and a null
                    // payload becomes JSON null, as when a cancelled import reports ok with
                    // nothing.
                    JSONObject envelope = new JSONObject().put("ok", ok).put(ok ? "value" : "error", value == null ? JSONObject.NULL : value);
                    // The id is JSON-quoted into the script, and the && guard keeps the call from
                    // running while the page has not defined window.AniyaAndroid.
                    String script = "window.AniyaAndroid&&window.AniyaAndroid.receive(" + JSONObject.quote(id) + "," + envelope.toString() + ");";
                    web.getClass().getMethod("sendJavaScript", String.class).invoke(web, script);
                } catch (Exception error) {
                    Log.e("Aniya", "Response delivery failed", error);
                }
            }
        });
    }

    @JavascriptInterface
    public void request(final String id, final String json) {
        // Ids that are not 1 to 12 digits, and bodies over 8192 characters, are dropped with no
        // reply at all, so the page never hears back about them.
        if (id == null || !id.matches("[0-9]{1,12}") || json == null || json.length() > 8192) return;
        Activity owner = activity.get();
        if (owner == null) return;
        // The page check runs on the UI thread before anything is queued; the operation itself
        // then runs on the pool, which keeps network and disk work off the UI thread.
        owner.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!trusted()) return;
                pool.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            JSONObject request = new JSONObject(json);
                            // Import answers later from result() once the picker returns, so
                            // nothing is delivered here unless pick() throws.
                            if ("import".equals(request.optString("op"))) {
                                pick(id);
                                return;
                            }
                            deliver(id, true, operation(request));
                        } catch (Exception error) {
                            deliver(id, false, message(error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Records whether the page has a dialog open, which back() later consults.
     */
    @JavascriptInterface
    public void dialog(final boolean open) {
        Activity owner = activity.get();
        if (owner != null) owner.runOnUiThread(new Runnable() { @Override public void run() {
            if (trusted()) dialogOpen = open;
        }});
    }

    /**
     * Asks for edge-to-edge layout to be switched on or off; the change is applied on the UI
     * thread after the page check.
     */
    @JavascriptInterface
    public void hero(final boolean active) {
        Activity owner = activity.get();
        if (owner != null) owner.runOnUiThread(new Runnable() { @Override public void run() {
            if (trusted()) setHero(active);
        }});
    }

    // Switches between edge-to-edge layout and the saved window state.
    private void setHero(boolean active) {
        Activity owner = activity.get();
        // Repeated calls with the same value do nothing, so the saved state is captured only once
        // per activation and never overwritten by hero values.
        if (owner == null || heroActive == active) return;
        Window window = owner.getWindow();
        View decor = window.getDecorView();
        WindowManager.LayoutParams parameters = window.getAttributes();
        if (active) {
            // Only the three layout bits this method sets are saved, so restoring them later
            // leaves every other system UI bit as it is at that time.
            savedLayoutFlags = decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            savedWindowFlags = parameters.flags & (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            savedStatusColor = window.getStatusBarColor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Display cutout mode exists from API 28, and status bar contrast from API 29;
                // each is saved and changed only on versions that have it.
                savedCutoutMode = parameters.layoutInDisplayCutoutMode;
                parameters.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(parameters);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                savedStatusContrast = window.isStatusBarContrastEnforced();
                window.setStatusBarContrastEnforced(false);
            }
            // Clearing translucent status and drawing system bar backgrounds are both required for
            // the transparent status bar colour to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                parameters.layoutInDisplayCutoutMode = savedCutoutMode;
                window.setAttributes(parameters);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.setStatusBarContrastEnforced(savedStatusContrast);
            // setFlags with a mask writes back just the two saved flags, turning each one on or
            // off as it was before activation.
            window.setFlags(savedWindowFlags, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(savedStatusColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(true);
            // Clears the three layout bits and then puts back only the ones that were set before
            // activation.
            decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) | savedLayoutFlags);
        }
        heroActive = active;
        // Insets are dispatched again so views recompute their padding for the new layout.
        decor.requestApplyInsets();
    }

    /**
     * Reports the web view's position and size together with the window state as the page sees it;
     * a pool thread posts the read to the UI thread and blocks on a latch until the answer comes
     * back.
     */
    private JSONObject viewportStatus() throws Exception {
        final JSONObject json = new JSONObject();
        final CountDownLatch done = new CountDownLatch(1);
        Activity owner = activity.get();
        if (owner == null) throw new IOException("Activity unavailable");
        // Any error inside the UI-thread read is stored under error in the result rather than
        // thrown, and finally always releases the latch.
        owner.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                Activity current = activity.get();
                View view = (View) web.getClass().getMethod("getView").invoke(web);
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Window window = current.getWindow();
                json.put("heroActive", heroActive).put("webViewTop", location[1]).put("webViewHeight", view.getHeight())
                    .put("statusBarColor", window.getStatusBarColor()).put("systemUi", window.getDecorView().getSystemUiVisibility());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) json.put("cutoutMode", window.getAttributes().layoutInDisplayCutoutMode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && view.getRootWindowInsets() != null) json.put("insetTop", view.getRootWindowInsets().getSystemWindowInsetTop());
            } catch (Exception error) {
                try { json.put("error", message(error)); } catch (Exception ignored) {}
            } finally { done.countDown(); }
        }});
        // Waits at most two seconds; if the UI thread has not answered by then, the request fails
        // instead of returning partial data.
        if (!done.await(2, TimeUnit.SECONDS)) throw new IOException("Viewport inspection timed out");
        return json;
    }

    /**
     * Host hook for back presses. It returns true, meaning the press was consumed, only when the
     * page reported an open dialog, still passes the URL check and the close script was sent.
     */
    public static boolean back(Activity owner) {
        ExtensionBridge bridge = INSTANCES.get(owner);
        if (bridge == null || !bridge.dialogOpen || !bridge.trusted()) return false;
        try {
            bridge.web.getClass().getMethod("sendJavaScript", String.class).invoke(bridge.web, "window.AniyaAndroid&&window.AniyaAndroid.closeTopDialog();");
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Exceptions without a message fall back to a fixed user-facing text, so the page always gets
     * a string to show.
     */
    private static String message(Exception error) {
        String value = error.getMessage();
        return value == null ? "弹幕操作失败，请重试" : value;
    }

    private static String read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return new String(bytes(input), "UTF-8"); }
    }

    /**
     * Reads the whole stream in 32 KiB chunks and checks the limit before each write, so a stream
     * of exactly 64 MiB passes while one byte more fails before it is buffered.
     */
    private static byte[] bytes(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > MAX) throw new IOException("弹幕文件或响应超过64MB限制");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * The content goes to a temporary file of its own beside it and is synced before the rename, so a
     * reader sees either the old file or the whole new one.
     */
    private static void atomic(File destination, String value) throws Exception {
        // The temporary file is created in the destination's own directory, so the rename stays on
        // one filesystem.
        File temporary = File.createTempFile(destination.getName(), ".tmp", destination.getParentFile());
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value.getBytes("UTF-8"));
            output.getFD().sync();
        }
        if (!temporary.renameTo(destination)) throw new IOException("无法保存弹幕配置");
    }

    /**
     * Hashes the UTF-8 bytes of the text; it serves as cache file names, provider keys and API
     * signatures.
     */
    private static byte[] hash(String value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
    }

    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff keeps negative bytes from being sign-extended, so the byte -1 becomes
        // "ff" and not "ffffffff".
        for (byte item : value) output.append(String.format(Locale.US, "%02x", item & 0xff));
        return output.toString();
    }

    private KeyStore store() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    // Encrypts with a random AES key that is wrapped by an RSA key held in the Android keystore.
    private synchronized void protect(String name, String value) throws Exception {
        KeyStore keys = store();
        // The RSA key pair is created once, on first use, and every later call reuses it from the
        // keystore.
        if (!keys.containsAlias("aniya.danmaku.credentials.v1")) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate runs from now until 30 years on; only its public key is
            // used, in the encrypt step below.
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(activity.get())
                    .setAlias("aniya.danmaku.credentials.v1").setSubject(new X500Principal("CN=Aniya Danmaku"))
                    .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime())
                    .setKeySize(2048).build();
            generator.initialize(spec);
            generator.generateKeyPair();
            // The keystore is loaded again so that the new alias and its certificate can be read.
            keys = store();
        }
        // Each save draws a new 32-byte AES key and a new 12-byte GCM nonce, so two saves of the
        // same value never produce the same envelope.
        byte[] secret = new byte[32], iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(secret); random.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        // The file name is bound in as associated data, so an envelope copied under another name
        // fails authentication when unprotect() reads it.
        gcm.updateAAD(name.getBytes("UTF-8"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Only the AES key is RSA-encrypted; the payload itself is AES-GCM with a 128-bit tag, and
        // the three Base64 parts are stored together as one JSON envelope.
        rsa.init(Cipher.ENCRYPT_MODE, keys.getCertificate("aniya.danmaku.credentials.v1").getPublicKey());
        JSONObject envelope = new JSONObject().put("key", Base64.encodeToString(rsa.doFinal(secret), Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(gcm.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP));
        atomic(new File(root, name), envelope.toString());
        Arrays.fill(secret, (byte) 0);
    }

    /**
     * Reverses protect(): RSA unwraps the AES key and GCM then decrypts and checks the data with
     * the same file-name associated data, so a tampered file makes doFinal throw.
     */
    private synchronized String unprotect(String name) throws Exception {
        JSONObject envelope = new JSONObject(read(new File(root, name)));
        KeyStore keys = store();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // DEFAULT decoding also accepts the NO_WRAP text that protect() wrote.
        rsa.init(Cipher.DECRYPT_MODE, keys.getKey("aniya.danmaku.credentials.v1", null));
        byte[] secret = rsa.doFinal(Base64.decode(envelope.getString("key"), Base64.DEFAULT));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.DEFAULT)));
        gcm.updateAAD(name.getBytes("UTF-8"));
        String result = new String(gcm.doFinal(Base64.decode(envelope.getString("data"), Base64.DEFAULT)), "UTF-8");
        Arrays.fill(secret, (byte) 0);
        return result;
    }

    /**
     * Normalises a custom API address; schemes other than http or https, a missing host, user
     * info, a query or a fragment are all rejected with one message.
     */
    private static String base(String raw) throws Exception {
        URI uri = new URI(raw.trim());
        String scheme = uri.getScheme();
        if (!("https".equals(scheme) || "http".equals(scheme)) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
            throw new IOException("API 地址需使用 HTTP/HTTPS，不能包含账号、查询参数或片段");
        String value = uri.toASCIIString().replaceAll("/+$", "");
        return value.replaceAll("(?i)/api/v2$", "");
    }

    /**
     * URLEncoder produces form encoding; turning "+" into "%20" makes spaces valid in paths and
     * queries, while a real plus sign was already written as "%2B".
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Takes a snapshot of where one request should go, which cache key it uses and which revision
     * it belongs to.
     */
    private JSONObject context() throws Exception {
        JSONObject current = provider;
        // The revision is read before any other work, so a cancel that lands while this request is
        // running is always noticed by checkRevision().
        int rev = revision.get();
        String type = current.optString("type", "dandanplay"), base, key;
        if ("custom".equals(type)) {
            base = current.optString("baseUrl");
            if (base.isEmpty()) throw new IOException("请先保存自定义 API 地址");
            String token = new File(root, "token.bin").exists() ? unprotect("token.bin") : "";
            // A stored token becomes an encoded path segment after the base, so "ab c" gives base
            // + "/ab%20c".
            if (!token.isEmpty()) base += "/" + encode(token);
            // Because the key hashes the base together with any token, changing either one also
            // separates the cache entries.
            key = "custom:" + hex(hash(base));
        } else { base = "https://api.dandanplay.net"; key = "dandanplay"; }
        return new JSONObject().put("type", type).put("base", base).put("key", key).put("revision", rev);
    }

    /**
     * Reports only whether each secret file exists, never its contents, together with the active
     * provider key.
     */
    private JSONObject status() throws Exception {
        return new JSONObject().put("type", provider.optString("type")).put("baseUrl", provider.optString("baseUrl"))
            .put("tokenConfigured", new File(root, "token.bin").exists()).put("officialConfigured", new File(root, "official.bin").exists())
            .put("key", context().optString("key"));
    }

    /**
     * Holds the set's lock while disconnecting, so download() cannot add a connection partway
     * through a cancel.
     */
    private void cancel() {
        synchronized (active) { for (HttpURLConnection connection : active) connection.disconnect(); active.clear(); }
    }

    /**
     * Turns a stale request into a failure that carries the cancellation message.
     */
    private void checkRevision(JSONObject context) throws Exception {
        if (context.getInt("revision") != revision.get()) throw new IOException("弹幕请求已取消");
    }

    /**
     * Limits every request and redirect to the configured origin or to the official service's
     * domains.
     */
    private boolean allowed(URL url, JSONObject context) throws Exception {
        if ("custom".equals(context.optString("type"))) {
            URL base = new URL(context.getString("base"));
            return url.getProtocol().equals(base.getProtocol()) && url.getHost().equalsIgnoreCase(base.getHost()) && url.getPort() == base.getPort();
        }
        // The official service must use https, on dandanplay.net, dandanplay.com or any of their
        // subdomains.
        return "https".equals(url.getProtocol()) && url.getHost().matches("(?i)(?:.*\\.)?dandanplay\\.(?:net|com)");
    }

    /**
     * Fetches one URL as UTF-8 text, following redirects by hand so that each hop passes the
     * allowed() check.
     */
    private String download(URL url, Map<String, String> headers, String post, JSONObject context, int depth) throws Exception {
        // The first call has depth 0, so up to five redirects are followed and a sixth is refused.
        if (depth > 5 || !allowed(url, context)) throw new IOException("弹幕服务返回了不支持的重定向地址");
        checkRevision(context);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout("custom".equals(context.optString("type")) ? 60000 : 15000);
        // Automatic redirects are off so that a Location outside the allowed origin can never be
        // contacted.
        connection.setInstanceFollowRedirects(false);
        // The revision is checked again under the same lock that cancel() holds, so a cancel that
        // ran after the first check still stops this connection from being tracked and used.
        synchronized (active) { checkRevision(context); active.add(connection); }
        try {
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            if (post != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(post.getBytes("UTF-8")); }
            }
            int code = connection.getResponseCode();
            if (Arrays.asList(HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER, 307, 308).contains(code))
                return download(new URL(url, connection.getHeaderField("Location")), Collections.<String, String>emptyMap(), null, context, depth + 1);
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("弹幕服务 HTTP " + code + (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ? "，请检查地址、凭证和系统时间" : ""));
            // Any status other than 200 fails; 401 and 403 add a hint to check the address, the
            // credentials and the clock.
            try (InputStream input = connection.getInputStream()) { return new String(bytes(input), "UTF-8"); }
        } finally { active.remove(connection); connection.disconnect(); }
    }

    // Quotes large numeric ids so they survive JSON parsing without precision loss.
    private static JSONObject lossless(String value) throws Exception {
        // Large ids would lose precision once parsed as numbers, so the regular expression wraps
        // bare digits after episodeId, animeId or cid in quotes, turning {"cid":12345678901234567}
        // into {"cid":"12345678901234567"}.
        return new JSONObject(value.replaceAll("(\"(?:episodeId|animeId|cid)\"\\s*:\\s*)(\\d+)(?=\\s*[,}])", "$1\"$2\""));
    }

    /**
     * Calls one API path through the cache. Data flows from context() to cache lookup, then to a
     * signed download(), then to validation and a cache write, with an older cached copy as
     * fallback when the network fails.
     */
    private JSONObject api(String path, JSONObject query, JSONObject body, boolean refresh) throws Exception {
        JSONObject context = context();
        checkRevision(context);
        StringBuilder encodedQuery = new StringBuilder();
        if (query != null) for (Iterator<String> keys = query.keys(); keys.hasNext();) {
            String key = keys.next();
            if (encodedQuery.length() > 0) encodedQuery.append('&');
            encodedQuery.append(encode(key)).append('=').append(encode(query.optString(key)));
        }
        String post = body == null ? null : body.toString();
        // Responses are cached per provider key, path, encoded query and body, so the same search
        // against a different provider or token misses the cache.
        File cacheFile = new File(cache, hex(hash(context.getString("key") + "|" + path + "?" + encodedQuery + "|" + (post == null ? "" : post))) + ".json");
        JSONObject cached = null;
        try { cached = new JSONObject(read(cacheFile)); } catch (Exception ignored) {}
        // A cached copy younger than six hours, 21,600,000 ms, is returned without any network
        // call unless refresh is set, and is marked with _cache.
        if (!refresh && cached != null && System.currentTimeMillis() - cached.getLong("at") < 6 * 60 * 60 * 1000L)
            return lossless(cached.getString("text")).put("_cache", true).put("_providerKey", context.getString("key"));
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json"); headers.put("User-Agent", "Aniya-Android-Danmaku/1.0");
            if ("dandanplay".equals(context.getString("type"))) {
                if (!new File(root, "official.bin").exists()) throw new IOException("请先在设置 → 弹幕配置 AppId 和 AppSecret");
                JSONObject official = new JSONObject(unprotect("official.bin"));
                // The timestamp is in whole seconds, and the signed path leaves out the query
                // string.
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                // Signature is SHA-256 over appId, timestamp, path and secret.
                headers.put("X-AppId", official.getString("appId")); headers.put("X-Timestamp", timestamp);
                // The raw 32-byte digest is sent as Base64, unlike the hex used for cache names.
                headers.put("X-Signature", Base64.encodeToString(hash(official.getString("appId") + timestamp + path + official.getString("secret")), Base64.NO_WRAP));
            }
            if (post != null) headers.put("Content-Type", "application/json");
            // The query is appended only when one exists, so a path with no parameters has no
            // trailing "?".
            String text = download(new URL(context.getString("base") + path + (encodedQuery.length() > 0 ? "?" + encodedQuery : "")), headers, post, context, 0);
            checkRevision(context);
            JSONObject json = lossless(text);
            if (json.has("success") && !json.optBoolean("success")) throw new IOException(json.optString("errorMessage", "弹幕服务无法完成请求"));
            // Every search path, episodes included, must carry an animes array; comment paths need
            // comments and match needs matches, while bangumi paths are not checked.
            String array = path.contains("/search/") ? "animes" : path.startsWith("/api/v2/comment/") ? "comments" : path.equals("/api/v2/match") ? "matches" : null;
            if (array != null && !(json.opt(array) instanceof JSONArray)) throw new IOException("API 返回格式不兼容，缺少 " + array + " 列表");
            atomic(cacheFile, new JSONObject().put("at", System.currentTimeMillis()).put("text", text).toString());
            trimCache();
            return json.put("_providerKey", context.getString("key"));
        } catch (Exception error) {
            // A cancellation wins over the fallback; otherwise, when refresh is not set, a cached
            // copy of any age is returned marked _stale instead of the error.
            checkRevision(context);
            if (cached != null && !refresh) return lossless(cached.getString("text")).put("_cache", true).put("_stale", true).put("_providerKey", context.getString("key"));
            throw error;
        }
    }

    // Keeps the newest cache files up to 128MB in total.
    private synchronized void trimCache() {
        File[] files = cache.listFiles();
        if (files == null) return;
        // Sorts newest first by modification time, so the oldest files are the ones removed.
        Arrays.sort(files, new Comparator<File>() { @Override public int compare(File one, File two) { return Long.compare(two.lastModified(), one.lastModified()); } });
        long total = 0;
        // The running total keeps counting deleted files, so once it passes 128 MiB the file that
        // crosses the line and every older file are deleted; with sizes of 100, 20 and 10 MiB,
        // newest first, only the 10 MiB file goes.
        for (File file : files) { total += file.length(); if (total > 128L * 1024 * 1024) file.delete(); }
    }

    /**
     * Dispatches on the op field; each branch returns the value sent back to the page, and an
     * unknown op throws.
     */
    private Object operation(JSONObject request) throws Exception {
        String op = request.optString("op");
        boolean refresh = request.optBoolean("refresh");
        if ("viewport-status".equals(op)) return viewportStatus();
        // Bumping the revision before disconnecting makes requests that have not yet connected
        // fail too.
        if ("cancel".equals(op)) { revision.incrementAndGet(); cancel(); return true; }
        if ("provider-status".equals(op)) return status();
        if ("credentials-status".equals(op)) return new JSONObject().put("configured", new File(root, "official.bin").exists());
        if ("credentials-save".equals(op)) {
            String id = request.optString("appId").trim(), secret = request.optString("secret").trim();
            if (id.isEmpty() || secret.isEmpty() || id.length() > 200 || secret.length() > 1000) throw new IOException("请填写有效的 AppId 和 AppSecret");
            protect("official.bin", new JSONObject().put("appId", id).put("secret", secret).toString());
            return true;
        }
        if ("credentials-clear".equals(op)) { revision.incrementAndGet(); cancel(); new File(root, "official.bin").delete(); return true; }
        // Runs under the bridge's monitor, the same one protect(), unprotect() and trimCache()
        // lock, so two saves cannot interleave their token and provider writes.
        if ("provider-save".equals(op)) synchronized (this) {
            String type = request.optString("type");
            if (!Arrays.asList("custom", "dandanplay").contains(type)) throw new IOException("请选择有效的在线弹幕服务");
            // Choosing the official service keeps the earlier custom address, so switching back to
            // custom does not lose it.
            String baseUrl = "custom".equals(type) ? base(request.optString("baseUrl")) : provider.optString("baseUrl");
            if ("custom".equals(type)) {
                String token = request.optString("token").trim();
                if (token.length() > 1000) throw new IOException("令牌过长");
                // clearToken deletes the stored token; otherwise a non-empty token replaces it,
                // and an empty one leaves the old token as it is.
                if (request.optBoolean("clearToken")) new File(root, "token.bin").delete();
                else if (!token.isEmpty()) protect("token.bin", token);
            }
            // In-flight requests belong to the old provider, so they are cancelled before the new
            // settings take effect.
            revision.incrementAndGet(); cancel();
            provider = new JSONObject().put("type", type).put("baseUrl", baseUrl);
            atomic(new File(root, "provider.json"), provider.toString());
            return status();
        }
        // A fixed episode search with refresh set, so it always goes to the network and never
        // falls back to a cached copy.
        if ("check".equals(op)) return api("/api/v2/search/episodes", new JSONObject().put("anime", "魔法少女小圆").put("episode", "1"), null, true);
        if ("search".equals(op) || "search-anime".equals(op)) {
            String name = request.optString("name").trim();
            if (name.length() < 2) throw new IOException("请输入至少两个字符的番剧名称");
            // Episode search sends anime and episode, anime search sends keyword, and both add
            // v2=true.
            JSONObject query = ("search".equals(op) ? new JSONObject().put("anime", name).put("episode", request.optString("episode")) : new JSONObject().put("keyword", name)).put("v2", "true");
            return api("/api/v2/search/" + ("search".equals(op) ? "episodes" : "anime"), query, null, refresh);
        }
        if ("match".equals(op)) {
            JSONObject meta = request.optJSONObject("meta"); if (meta == null) meta = new JSONObject();
            // A non-empty path is the match name with backslashes turned into slashes; without a
            // path, the fileName, then name, then a fixed default is used.
            String path = meta.optString("path"), name = path.isEmpty() ? meta.optString("fileName", meta.optString("name", "视频")) : path.replace('\\', '/');
            String hash = ""; long size = 0;
            File file = new File(path);
            // MD5 over the first 16MB of the local file.
            if (file.isAbsolute() && file.isFile() && file.canRead()) try (InputStream input = new FileInputStream(file)) {
                // Reads at most 16 MiB in 32 KiB chunks; fileSize is still the length of the whole
                // file.
                MessageDigest digest = MessageDigest.getInstance("MD5"); byte[] buffer = new byte[32 * 1024]; int count, remaining = 16 * 1024 * 1024;
                while (remaining > 0 && (count = input.read(buffer, 0, Math.min(remaining, buffer.length))) > 0) { digest.update(buffer, 0, count); remaining -= count; }
                hash = hex(digest.digest()); size = file.length();
            }
            // The name sent is the last path segment without its extension, so
            // "/sdcard/Anime/Ep01.mkv" becomes "Ep01"; since dot must be above 0, a name like
            // ".hidden" keeps its leading dot.
            String episode = name.substring(name.lastIndexOf('/') + 1);
            int dot = episode.lastIndexOf('.'); if (dot > 0) episode = episode.substring(0, dot);
            // Without a readable absolute file the hash stays empty and size zero, and the match
            // falls back to file-name-only mode.
            JSONObject matchBody = new JSONObject().put("fileName", episode).put("fileHash", hash).put("fileSize", size).put("videoDuration", Math.round(meta.optDouble("duration", 0))).put("matchMode", hash.isEmpty() ? "fileNameOnly" : "hashAndFileName");
            return api("/api/v2/match", null, matchBody, refresh);
        }
        if ("bangumi".equals(op) || "comments".equals(op)) {
            String id = request.optString("bangumi".equals(op) ? "bangumiId" : "episodeId");
            // Ids are limited to 1 to 256 characters from a small set; comment ids for the
            // official service must also be 1 to 20 digits.
            if (!id.matches("[a-zA-Z0-9._:-]{1,256}") || ("comments".equals(op) && !"custom".equals(provider.optString("type")) && !id.matches("[0-9]{1,20}"))) throw new IOException("番剧或弹幕库编号无效");
            return api("/api/v2/" + ("bangumi".equals(op) ? "bangumi/" : "comment/") + encode(id), "comments".equals(op) ? new JSONObject().put("withRelated", "true").put("format", "json") : null, null, refresh);
        }
        throw new IOException("未知弹幕操作");
    }

    /**
     * Claims the single import slot and opens the document picker; the answer arrives through
     * result().
     */
    private void pick(String id) throws Exception {
        Activity owner = activity.get(); if (owner == null) throw new IOException("客户端已关闭");
        // The slot is claimed under the bridge's monitor, so of two imports started together the
        // second one fails.
        synchronized (this) { if (pendingImport != null) throw new IOException("请先完成当前文件选择"); pendingImport = id; }
        owner.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                Activity current = activity.get();
                if (current == null) throw new IOException("客户端已关闭");
                // The picker lists any openable document; the allowed types are checked only after
                // a document comes back.
                current.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PICK);
            } catch (Exception error) { pendingImport = null; deliver(id, false, "无法打开文件选择器，请检查系统文档应用"); }
        }});
    }

    /**
     * Host hook for activity results. It returns true for every picker result, even one with no
     * pending import, so the host treats it as handled.
     */
    public static boolean result(Activity owner, int request, int result, Intent data) {
        ExtensionBridge bridge = INSTANCES.get(owner);
        if (request != PICK || bridge == null) return false;
        // The pending id is taken and cleared first, so each picker result answers at most one
        // request.
        final String id = bridge.pendingImport; bridge.pendingImport = null;
        if (id == null) return true;
        // A cancelled or empty pick reports success with a null value, which the page can tell
        // apart from an error.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) { bridge.deliver(id, true, null); return true; }
        final Uri uri = data.getData();
        bridge.pool.execute(new Runnable() { @Override public void run() {
            try {
                Activity current = bridge.activity.get(); if (current == null) throw new IOException("客户端已关闭");
                String name = "", ext = "";
                // The display name and the declared size come from the provider's metadata; a
                // declared size over 64 MiB is refused before any bytes are read.
                try (Cursor cursor = current.getContentResolver().query(uri, null, null, null, null)) { if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (index >= 0) name = cursor.getString(index);
                    int size = cursor.getColumnIndex(OpenableColumns.SIZE); if (size >= 0 && !cursor.isNull(size) && cursor.getLong(size) > MAX) throw new IOException("本地弹幕文件超过64MB限制");
                }}
                int dot = name.lastIndexOf('.'); if (dot >= 0) ext = name.substring(dot + 1).toLowerCase(Locale.US);
                // The extension taken from the display name must be xml, json or ass, ignoring
                // case; a name without a dot is rejected.
                if (!Arrays.asList("xml", "json", "ass").contains(ext)) throw new IOException("请选择 XML、JSON 或 ASS 弹幕文件");
                // The content comes back Base64-encoded next to its name and format, and bytes()
                // still applies the 64 MiB limit when no size was declared.
                try (InputStream input = current.getContentResolver().openInputStream(uri)) { bridge.deliver(id, true, new JSONObject().put("name", name).put("format", ext).put("base64", Base64.encodeToString(bytes(input), Base64.NO_WRAP))); }
            } catch (Exception error) { bridge.deliver(id, false, message(error)); }
        }}); return true;
    }

    /**
     * Teardown: restores the window, invalidates and disconnects in-flight requests and stops the
     * pool, so later callbacks find no bridge for this Activity.
     */
    public static void destroy(Activity owner) {
        ExtensionBridge bridge = INSTANCES.remove(owner);
        if (bridge != null) { bridge.setHero(false); bridge.revision.incrementAndGet(); bridge.cancel(); bridge.pool.shutdownNow(); }
    }
}
