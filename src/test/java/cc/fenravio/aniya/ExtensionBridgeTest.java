/*
 * Tests MainActivity's page bridge under Robolectric by calling the AniyaNative interface directly
 * and reading its answers from the scripts that AppHost.Scripts records. Each test gets a
 * DanmakuServer and a fresh activity. send numbers a request, answer pumps the main looper until a
 * receive call for that id appears, and ok or error unwrap the envelope's ok, value and error
 * fields. Because the static SENT list is shared by every test, start clears it before launching.
 * Tests that need a silent or failing service open a one-shot socket through raw instead.
 */
package cc.fenravio.aniya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;

import com.mb.android.AppHost;
import com.mb.android.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.AndroidKeyStoreStub;
import stub.DanmakuServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class ExtensionBridgeTest {
    private DanmakuServer server;
    private ActivityController<MainActivity> app;
    private ExtensionBridge bridge;
    /**
     * Last request id handed out; send pre-increments it, so ids run 1, 2, 3 and answer never
     * picks up an earlier reply from the same test.
     */
    private int next;

    @Before
    public void start() throws Exception {
        // Installed before launch, because setup runs the activity's creation.
        AndroidKeyStoreStub.install();
        AppHost.Scripts.SENT.clear();
        server = new DanmakuServer(0);
        launch();
    }

    private void launch() {
        // Also used as a restart: after the previous controller is destroyed, this builds a new
        // activity and takes the bridge that its web view registers under AniyaNative.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (ExtensionBridge) shadowOf(AppHost.web(app.get())).getJavascriptInterface("AniyaNative");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sends the request, written with ' for ". */
    private String send(String json) {
        String id = String.valueOf(++next);
        // Quotes are swapped before sending, so a value written in a test can't contain an
        // apostrophe; the reply comes later, so only the id is returned.
        bridge.request(id, json.replace('\'', '"'));
        return id;
    }

    /** The envelope of the reply to id, or null when none comes. */
    private JSONObject answer(String id, int steps) throws Exception {
        String script = AppHost.reply(id, steps);
        // A reply such as receive("3",{"ok":true,"value":{}}) is cut from the brace after the
        // first ",{" to just before the last ")", which leaves {"ok":true,"value":{}}; this relies
        // on the envelope being the last argument.
        return script == null ? null : new JSONObject(script.substring(script.indexOf(",{") + 1, script.lastIndexOf(')')));
    }

    private JSONObject call(String json) throws Exception {
        // 1500 steps are 15 seconds of looper time and at least 3 seconds of real sleep.
        return answer(send(json), 1500);
    }

    /** The value of a successful reply, when it is an object. */
    private JSONObject ok(String json) throws Exception {
        JSONObject envelope = call(json);
        // The envelope text is the failure message, so a refused request shows its error in the
        // test output.
        assertTrue(envelope.toString(), envelope.getBoolean("ok"));
        // optJSONObject gives null instead of throwing when value is missing or is not an object.
        return envelope.optJSONObject("value");
    }

    private String error(String json) throws Exception {
        JSONObject envelope = call(json);
        assertFalse(envelope.toString(), envelope.getBoolean("ok"));
        return envelope.getString("error");
    }

    private void useStandIn() throws Exception {
        // The path suffix is saved with the URL, but providerIsSavedAndKeptAcrossStarts expects
        // provider-status to report plain server.url().
        ok("{'op':'provider-save','type':'custom','baseUrl':'" + server.url() + "/api/v2/','token':'my token'}");
    }

    /** A server that accepts one connection and sends raw, or holds it open for null. */
    private static ServerSocket raw(String response, CountDownLatch accepted, CountDownLatch closed) throws Exception {
        // Backlog 1, loopback only, ephemeral port; tests read the port with getLocalPort.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket client = socket.accept()) {
                accepted.countDown();
                // With a response, the try block closes the socket right after writing. With null,
                // the thread reads until the app closes its end, so a count on closed shows that
                // the app dropped the connection.
                if (response != null) client.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                else while (client.getInputStream().read() != -1) { }
                // Any exception skips this count, so a caller that awaits closed then times out.
                closed.countDown();
            } catch (Exception ignored) { }
        });
        // Daemon, so a thread still blocked in accept or read does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test
    public void startShowsTheBundledPageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/www/index.html", AppHost.web(app.get()).getUrl());
        assertNotNull(bridge);
        // Reads the bundled page itself to confirm that it calls the bridge and defines the back
        // handler that backClosesThePageDialogFirst relies on.
        String html = new String(app.get().getAssets().open("www/index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("AniyaNative.request") && html.contains("closeTopDialog"));
    }

    @Test
    public void providerIsSavedAndKeptAcrossStarts() throws Exception {
        JSONObject status = ok("{'op':'provider-status'}");
        // With nothing saved, the provider type is dandanplay.
        assertEquals("dandanplay", status.getString("type"));
        useStandIn();
        // A full teardown followed by launch shows that the setting survives into a new activity.
        app.pause().stop().destroy();
        launch();
        status = ok("{'op':'provider-status'}");
        assertEquals(server.url(), status.getString("baseUrl"));
        assertTrue(status.getBoolean("tokenConfigured"));
        // clearToken outranks the token given in the same request, so tokenConfigured turns false.
        status = ok("{'op':'provider-save','type':'custom','baseUrl':'" + server.url() + "','token':'t','clearToken':true}");
        assertFalse(status.getBoolean("tokenConfigured"));
        // Switching back to dandanplay still reports the saved custom baseUrl.
        status = ok("{'op':'provider-save','type':'dandanplay'}");
        assertEquals("dandanplay", status.getString("key"));
        assertEquals(server.url(), status.getString("baseUrl"));
    }

    @Test
    public void credentialsAreSealedAndCleared() throws Exception {
        // The spaces around the appId are accepted, but errorsThatTheBridgeReports shows that an
        // all-blank appId is refused.
        ok("{'op':'credentials-save','appId':' app ','secret':'s3cret-value'}");
        assertEquals(true, (ok("{'op':'credentials-status'}")).get("configured"));
        File sealed = new File(app.get().getFilesDir(), "aniya-danmaku/official.bin");
        // The sealed file must exist, since readAllBytes throws otherwise, and it must not hold
        // the secret as plain text.
        assertFalse(new String(Files.readAllBytes(sealed.toPath()), StandardCharsets.UTF_8).contains("s3cret"));
        ok("{'op':'credentials-clear'}");
        assertEquals(false, (ok("{'op':'credentials-status'}")).get("configured"));
    }

    @Test
    public void onlineDanmakuComesFromTheServiceAndItsCache() throws Exception {
        useStandIn();
        JSONObject found = ok("{'op':'search','name':'小圆','episode':'2'}");
        assertEquals("80010002", found.getJSONArray("animes").getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getString("episodeId"));
        assertFalse(found.has("_cache"));
        // Repeating the search is expected to hit the cache and carry _cache; with refresh true
        // the request goes to the service and the flag is absent.
        assertTrue((ok("{'op':'search','name':'小圆','episode':'2'}")).getBoolean("_cache"));
        assertFalse((ok("{'op':'search','name':'小圆','episode':'2','refresh':true}")).has("_cache"));
        assertEquals(2, (ok("{'op':'check'}")).getJSONArray("animes").length());
        assertEquals("Cowboy Bebop", (ok("{'op':'search-anime','name':'bebop'}")).getJSONArray("animes").getJSONObject(0).getString("animeTitle"));
        File video = new File(app.get().getCacheDir(), "any name.mkv");
        Files.write(video.toPath(), "aniya".getBytes(StandardCharsets.UTF_8));
        // The file's name plays no part here; only its path is sent, and the expected match
        // differs from the name-based one below.
        JSONObject byHash = ok("{'op':'match','meta':{'path':'" + video.getAbsolutePath() + "'}}");
        assertEquals("80010001", byHash.getJSONArray("matches").getJSONObject(0).getString("episodeId"));
        // Without a path, the match goes by file name and duration.
        JSONObject byName = ok("{'op':'match','meta':{'fileName':'[G] Cowboy Bebop 01.mkv','duration':1440.4}}");
        assertEquals("90010001", byName.getJSONArray("matches").getJSONObject(0).getString("episodeId"));
        assertEquals(2, (ok("{'op':'bangumi','bangumiId':'8001'}")).getJSONObject("bangumi").getJSONArray("episodes").length());
        JSONObject comments = ok("{'op':'comments','episodeId':'90010001'}");
        assertEquals("Tank!", comments.getJSONArray("comments").getJSONObject(1).getString("m"));
        // Once the service is gone, an expired entry is still served, marked stale.
        server.stop();
        // Zeroing each entry's at field is what expires it; listFiles would return null and fail
        // this loop if nothing had been cached.
        for (File entry : new File(app.get().getCacheDir(), "aniya-danmaku").listFiles()) {
            JSONObject cached = new JSONObject(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8)).put("at", 0);
            Files.write(entry.toPath(), cached.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue((ok("{'op':'bangumi','bangumiId':'8001'}")).getBoolean("_stale"));
        // refresh skips the cache, so with the service stopped the request fails.
        error("{'op':'bangumi','bangumiId':'8001','refresh':true}");
    }

    @Test
    public void cancelFailsTheRequestInFlight() throws Exception {
        CountDownLatch accepted = new CountDownLatch(1), closed = new CountDownLatch(1);
        // The server accepts but never answers, so the search stays pending until the app gives up
        // the socket.
        ServerSocket hanging = raw(null, accepted, closed);
        ok("{'op':'provider-save','type':'custom','baseUrl':'http://127.0.0.1:" + hanging.getLocalPort() + "'}");
        String pending = send("{'op':'search-anime','name':'bebop'}");
        // Waiting for accept makes sure the request is in flight before cancel; nothing is pumped
        // meanwhile, so the connection is made without the main looper.
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        ok("{'op':'cancel'}");
        // The pending request fails with the cancel message, and closed shows that the app also
        // released the socket.
        assertEquals("弹幕请求已取消", answer(pending, 1500).getString("error"));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        hanging.close();
    }

    @Test
    public void importAnswersThePickedFileOrNull() throws Exception {
        // The extension is in upper case, yet the reply is expected to give the format in lower
        // case.
        File file = new File(app.get().getCacheDir(), "Comments.XML");
        Files.write(file.toPath(), "<i></i>".getBytes(StandardCharsets.UTF_8));
        String id = send("{'op':'import'}");
        // pick waits for the picker that import opened and then answers it with this file.
        AppHost.pick(app.get(), file);
        JSONObject picked = answer(id, 1500).getJSONObject("value");
        assertEquals("Comments.XML", picked.getString("name"));
        assertEquals("xml", picked.getString("format"));
        assertEquals("PGk+PC9pPg==", picked.getString("base64"));
        id = send("{'op':'import'}");
        AppHost.pick(app.get(), null);
        // A cancelled picker is not an error: the envelope is ok with a JSON null value.
        JSONObject cancelled = answer(id, 1500);
        assertTrue(cancelled.getBoolean("ok"));
        assertTrue(cancelled.isNull("value"));
    }

    @Test
    public void heroModeGoesEdgeToEdgeAndBack() throws Exception {
        // The colour before hero mode is the one that the window must return to.
        int before = app.get().getWindow().getStatusBarColor();
        bridge.hero(true);
        JSONObject viewport = ok("{'op':'viewport-status'}");
        assertTrue(viewport.getBoolean("heroActive"));
        assertEquals(Color.TRANSPARENT, viewport.getInt("statusBarColor"));
        // Masking keeps only the fullscreen-layout bit, so other system UI flags may vary.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, viewport.getInt("systemUi") & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        bridge.hero(false);
        viewport = ok("{'op':'viewport-status'}");
        assertFalse(viewport.getBoolean("heroActive"));
        assertEquals(before, viewport.getInt("statusBarColor"));
        assertEquals(0, viewport.getInt("systemUi") & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Test
    public void backClosesThePageDialogFirst() throws Exception {
        // While the page reports an open dialog, back runs the page's closeTopDialog script and
        // the activity stays; once the page reports none, back finishes the activity.
        bridge.dialog(true);
        app.get().onBackPressed();
        assertTrue(AppHost.Scripts.SENT.contains("window.AniyaAndroid&&window.AniyaAndroid.closeTopDialog();"));
        assertFalse(app.get().isFinishing());
        bridge.dialog(false);
        app.get().onBackPressed();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void destroyRestoresTheWindowAndCancelsRequests() throws Exception {
        int before = app.get().getWindow().getStatusBarColor();
        CountDownLatch accepted = new CountDownLatch(1), closed = new CountDownLatch(1);
        ServerSocket hanging = raw(null, accepted, closed);
        ok("{'op':'provider-save','type':'custom','baseUrl':'http://127.0.0.1:" + hanging.getLocalPort() + "'}");
        bridge.hero(true);
        // Two pumps let the main-looper work queued by hero mode run before the request and the
        // teardown.
        AppHost.pump(2);
        send("{'op':'search-anime','name':'bebop'}");
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        // Destroy must both restore the status bar colour and close the hanging connection, which
        // closed shows.
        app.pause().stop().destroy();
        assertEquals(before, app.get().getWindow().getStatusBarColor());
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        hanging.close();
    }

    @Test
    public void requestsThatTheBridgeRefuses() throws Exception {
        // A non-numeric id and a request padded with 8192 characters are both expected to get no
        // answer.
        bridge.request("x1", "{'op':'provider-status'}");
        bridge.request("99", "{'op':'provider-status','pad':'" + "x".repeat(8192) + "'}");
        // After the view moves to another URL, even a well-formed request gets none; the empty
        // SENT list shows that none of the three produced a script.
        AppHost.web(app.get()).loadUrl("file:///android_asset/www/index.html.x");
        String untrusted = send("{'op':'provider-status'}");
        assertNull(answer(untrusted, 100));
        assertTrue(AppHost.Scripts.SENT.isEmpty());
    }

    @Test
    public void errorsThatTheBridgeReports() throws Exception {
        // These checks fail before any network call, and the messages are compared exactly or by a
        // fixed start or end.
        assertEquals("请填写有效的 AppId 和 AppSecret", error("{'op':'credentials-save','appId':' ','secret':'s'}"));
        assertTrue(error("{'op':'search-anime','name':'bebop'}").endsWith("配置 AppId 和 AppSecret"));
        assertEquals("请输入至少两个字符的番剧名称", error("{'op':'search','name':' 圆 '}"));
        assertEquals("番剧或弹幕库编号无效", error("{'op':'comments','episodeId':'80010001a'}"));
        assertEquals("番剧或弹幕库编号无效", error("{'op':'bangumi','bangumiId':'80 01'}"));
        assertTrue(error("{'op':'provider-save','type':'custom','baseUrl':'ftp://127.0.0.1/'}").startsWith("API 地址需使用 HTTP/HTTPS"));
        assertEquals("未知弹幕操作", error("{'op':'delete-everything'}"));
        CountDownLatch accepted = new CountDownLatch(1), closed = new CountDownLatch(1);
        // A raw 401 reply, closed at once, checks how an HTTP error status is reported.
        ServerSocket refusing = raw("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", accepted, closed);
        ok("{'op':'provider-save','type':'custom','baseUrl':'http://127.0.0.1:" + refusing.getLocalPort() + "'}");
        assertEquals("弹幕服务 HTTP 401，请检查地址、凭证和系统时间", error("{'op':'search-anime','name':'bebop'}"));
        refusing.close();
        useStandIn();
        // The server's error text is passed through as the envelope's error.
        assertEquals("No anime 1", error("{'op':'bangumi','bangumiId':'1'}"));
        String first = send("{'op':'import'}");
        // Pumping lets the first import open its picker, so the second import finds a selection
        // still open.
        AppHost.pump(100);
        assertEquals("请先完成当前文件选择", error("{'op':'import'}"));
        File text = new File(app.get().getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // The first import, still pending, is answered with an unsupported extension and fails
        // with the format message.
        AppHost.pick(app.get(), text);
        assertEquals("请选择 XML、JSON 或 ASS 弹幕文件", answer(first, 1500).getString("error"));
        // A saved custom provider that lost its URL asks for one before any request.
        app.pause().stop().destroy();
        // The provider file is rewritten between activities, so the next launch reads the edited
        // copy.
        Files.write(new File(app.get().getFilesDir(), "aniya-danmaku/provider.json").toPath(), "{\"type\":\"custom\",\"baseUrl\":\"\"}".getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals("请先保存自定义 API 地址", error("{'op':'check'}"));
    }
}
