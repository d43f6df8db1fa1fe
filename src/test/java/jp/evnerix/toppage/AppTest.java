/*
 * Drives MainActivity under Robolectric and talks to the SpeechInput plugin the way the page
 * would, by posting JSON messages to the bridge's JavaScript interface. Each posted call runs on
 * the bridge's plugin looper, and every reply the bridge evaluates as
 * window.Capacitor.fromNative(...) is parsed and kept in answers. The shadow speech recognizer
 * stands in for the engine: tests fire its ready, partial, final and error callbacks and step the
 * clock to reach timeouts and restarts. Calls reuse their method name as callbackId, so one id can
 * gather several answers, read back in order.
 */
package jp.evnerix.toppage;

import static android.speech.SpeechRecognizer.ERROR_CLIENT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Launches MainActivity under Robolectric and calls SpeechInput through the bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Exact messages the plugin sends as a start rejection or an ended event's error; the tests
     * compare them verbatim.
     */
    private static final String STOPPED = "音声認識が途中で止まりました（通信状態を確認してください）";
    private static final String DENIED = "マイクの使用が許可されていません";

    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private ShadowWebView web;
    /**
     * Looper of the bridge's plugin thread; plugin methods run there, not on the main looper, so
     * it must be idled separately.
     */
    private Looper plugins;
    /**
     * Compared by reference, not by text, so a task that evaluates nothing new is not recorded
     * twice, while a fresh reply with the same text still counts.
     */
    private String seen;
    private final List<JSONObject> answers = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Gives the WebView shadow a package with a version name before setup(), so it is already
        // in place when MainActivity builds its bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist when the next lines read them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        web = shadowOf(bridge.getWebView());
        // Bridge keeps its plugin HandlerThread in a private field, so reflection is the only way
        // to reach its looper.
        Field thread = Bridge.class.getDeclaredField("handlerThread");
        thread.setAccessible(true);
        plugins = ((HandlerThread) thread.get(bridge)).getLooper();
    }

    /** Installs a recognition service and, when asked, allows the microphone. */
    private void ready(boolean microphone) {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        // A service that answers RecognitionService.SERVICE_INTERFACE makes recognition count as
        // available; removing it makes start fail.
        shadowOf(controller.get().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(controller.get().getPackageManager())
                .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Without this grant, start first asks the activity for RECORD_AUDIO and waits for
        // permission().
        if (microphone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Posts a call as native-bridge.js does; the callbackId is the method's name, or the event's. */
    private void call(String method) throws Exception {
        post(method, method, "{}");
    }

    private void listen(String event) throws Exception {
        // The listener call's callbackId is the event name, so events are later found with
        // answers("partial") or answers("ended").
        post(event, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    private void post(String id, String method, String options) throws Exception {
        MessageHandler page = (MessageHandler) web.getJavascriptInterface("androidBridge");
        page.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"SpeechInput\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // later(0) runs the queued plugin call and then hands its replies to deliver().
        later(0);
    }

    /** Moves the clock, then runs what is due on both loopers. */
    private void later(long ms) throws Exception {
        // The clock moves first so delayed tasks become due; plugin work runs before main, because
        // plugin replies reach the WebView through the main looper. A task the main looper posts
        // back to the plugin thread waits for the next later().
        ShadowSystemClock.advanceBy(ms, MILLISECONDS);
        shadowOf(plugins).idle();
        deliver();
    }

    /** Runs the main looper task by task, keeping each answer sent back to the page. */
    private void deliver() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs one task at a time because the shadow only remembers the last evaluated script;
        // idling the whole queue at once would lose earlier replies.
        while (!main.isIdle()) {
            main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != seen && js.startsWith("window.Capacitor.fromNative(")) {
                // "window.Capacitor.fromNative(" is 28 characters, so substring(28, length - 1)
                // leaves just the JSON object inside the parentheses.
                answers.add(new JSONObject(js.substring(28, js.length() - 1)));
            }
            seen = js;
        }
    }

    /** The answers that the page got for this callbackId, in order. */
    private List<JSONObject> answers(String id) {
        List<JSONObject> got = new ArrayList<>();
        for (JSONObject a : answers) if (a.optString("callbackId").equals(id)) got.add(a);
        return got;
    }

    /** The last answer's value under data, or the rejection's message. */
    private String last(String id, String key) throws Exception {
        List<JSONObject> got = answers(id);
        // null means no answer yet, which lets assertNull show that a stop() is still waiting.
        if (got.isEmpty()) return null;
        JSONObject a = got.get(got.size() - 1);
        // Rejections carry error.message and resolves carry data, so the key is ignored for
        // rejections; tests pass null there.
        return a.has("error") ? a.getJSONObject("error").getString("message") : a.getJSONObject("data").getString(key);
    }

    private ShadowSpeechRecognizer engine() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void heard(String text, boolean fin) throws Exception {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // fin picks between a final result, which ends a segment, and a partial one.
        if (fin) engine().triggerOnResults(b); else engine().triggerOnPartialResults(b);
        later(0);
    }

    private void error(int error) throws Exception {
        engine().triggerOnError(error);
        later(0);
    }

    private void permission(int result) throws Exception {
        PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Replies with the request code the activity used and a single result for its single
        // permission.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        later(0);
    }

    @Test
    public void startBuildsTheBridgeWithSpeechInputAndLoadsThePage() throws Exception {
        assertNotNull(bridge.getPlugin("SpeechInput"));
        assertEquals("https://localhost", web.getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The \A delimiter makes next() read the local server's whole response stream as one
        // string.
        String html = new Scanner(bridge.getLocalServer().shouldInterceptRequest(request).getData(), "UTF-8")
                .useDelimiter("\\A").next();
        // The served page must carry the injected Capacitor runtime and the SpeechInput plugin
        // proxy.
        assertTrue(html.contains("window.Capacitor = {") && html.contains("Capacitor.Plugins.SpeechInput"));

        Resources res = controller.get().getResources();
        int[] ids = {R.mipmap.ic_launcher, R.mipmap.ic_launcher_round, R.string.app_name, R.string.title_activity_main,
            R.style.AppTheme, R.style.AppTheme_NoActionBar, R.style.AppTheme_NoActionBarLaunch, R.xml.config};
        String[] names = {"mipmap/ic_launcher", "mipmap/ic_launcher_round", "string/app_name", "string/title_activity_main",
            "style/AppTheme", "style/AppTheme.NoActionBar", "style/AppTheme.NoActionBarLaunch", "xml/config"};
        for (int i = 0; i < ids.length; i++) {
            // Each resource name must resolve to the same id as its R constant; dotted style names
            // match underscored fields, and names[i] shows which entry failed.
            assertEquals(names[i], ids[i], res.getIdentifier("jp.evnerix.toppage:" + names[i], null, null));
        }
    }

    @Test
    public void startAsksForTheMicrophoneListensInJapaneseAndResolvesWhenReady() throws Exception {
        ready(false);
        call("start");
        // The grant lands before the permission result, so the plugin's later check of
        // RECORD_AUDIO passes.
        ready(true);
        permission(PackageManager.PERMISSION_GRANTED);
        Intent intent = engine().getLastRecognizerIntent();
        assertEquals("ja-JP", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // start() stays pending until the engine reports it is ready for speech.
        assertTrue(answers("start").isEmpty());
        engine().triggerOnReadyForSpeech(new Bundle());
        later(0);
        assertTrue(answers("start").get(0).getBoolean("success"));

        // Without onReadyForSpeech, start() resolves after 2 s.
        call("start");
        // Traced: at 1999 ms only the first start answer exists; one more millisecond reaches 2000
        // ms and the second arrives.
        later(1999);
        assertEquals(1, answers("start").size());
        later(1);
        assertEquals(2, answers("start").size());
    }

    @Test
    public void startIsRejectedWhenTheMicrophoneIsDeniedOrRecognitionIsUnavailable() throws Exception {
        ready(false);
        call("start");
        permission(PackageManager.PERMISSION_DENIED);
        assertEquals(DENIED, last("start", null));
        // A denied microphone must reject before any recognizer is created.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(controller.get().getPackageManager()).removeService(new ComponentName("com.example.speech", "com.example.speech.Service"));
        // With no recognition service left, start is rejected even though the microphone is
        // granted.
        call("start");
        assertEquals("音声認識が使えません（Google アプリの音声入力が必要です）", last("start", null));
    }

    @Test
    public void partialSendsAllConfirmedSpeechAndTheLatestRevision() throws Exception {
        ready(true);
        listen("partial");
        call("start");
        heard("今日は", false);
        assertEquals("今日は", last("partial", "text"));
        heard("今日は晴れ", true);
        // 100 ms lets the engine restart after the final result before the next partial.
        later(100);
        heard("明日", false);
        // The confirmed segment and the new partial are joined with one space.
        assertEquals("今日は晴れ 明日", last("partial", "text"));
        // A whitespace-only partial adds no answer, so the count stays at 3.
        heard(" ", false);
        assertEquals(3, answers("partial").size());
    }

    @Test
    public void stopWaitsForTheFinalResultOrFourSecondsAndAnswersAtOnceBetweenSegments() throws Exception {
        ready(true);
        call("start");
        heard("こんにち", false);
        call("stop");
        // While only a partial has been heard, stop() waits for the final result.
        assertNull(last("stop", "text"));
        heard("こんにちは", true);
        assertEquals("こんにちは", last("stop", "text"));

        call("start");
        heard("さような", false);
        call("stop");
        // With no final result, stop() answers at 4000 ms with the last partial text.
        later(3999);
        assertEquals(1, answers("stop").size());
        later(1);
        assertEquals("さような", last("stop", "text"));

        call("start");
        heard("一つ目", true);
        Intent segment = engine().getLastRecognizerIntent();
        call("stop");
        // Between segments stop() answers at once with what was confirmed, and 100 ms later no new
        // engine intent has appeared.
        assertEquals("一つ目", last("stop", "text"));
        later(100);
        assertSame(segment, engine().getLastRecognizerIntent());

        // A second stop() or a new start() answers the stop() that still waits.
        call("start");
        heard("前の", false);
        call("stop");
        call("stop");
        // The two stops and the new start yield two more answers, "" and then the held "前の"; the
        // new session's final result answers no stop, so the total is 5.
        assertEquals("", last("stop", "text"));
        call("start");
        assertEquals("前の", last("stop", "text"));
        heard("新しい", true);
        assertEquals(5, answers("stop").size());
    }

    @Test
    public void cancelDropsWhatWasHeardAndAnswersAWaitingStop() throws Exception {
        ready(true);
        call("start");
        heard("取り消す", false);
        call("stop");
        call("cancel");
        // cancel answers a waiting stop with empty text, and resolves itself without data.
        assertEquals("", last("stop", "text"));
        assertFalse(answers("cancel").get(0).has("data"));
        heard("遅れた結果", true);
        // A final result after cancel, and the 4 s fallback, produce no further stop answer.
        later(4000);
        assertEquals(1, answers("stop").size());
        call("stop");
        assertEquals("", last("stop", "text"));
    }

    @Test
    public void holdingKeepsEachSegmentAndRestartsTheEngine() throws Exception {
        ready(true);
        call("start");
        Intent first = engine().getLastRecognizerIntent();
        heard("一つ目", true);
        later(100);
        Intent second = engine().getLastRecognizerIntent();
        // A final result restarts the engine with a new intent after 100 ms.
        assertNotSame(first, second);
        heard("二つ", false);
        // NO_MATCH keeps the partial "二つ" as a segment and restarts the engine after 150 ms.
        error(SpeechRecognizer.ERROR_NO_MATCH);
        later(150);
        assertNotSame(second, engine().getLastRecognizerIntent());
        call("stop");
        heard("三つ目", true);
        assertEquals("一つ目 二つ 三つ目", last("stop", "text"));
    }

    @Test
    public void clientErrorsAreRetriedFiveTimesInARow() throws Exception {
        ready(true);
        listen("ended");
        call("start");
        // Five client errors, 400 ms apart, are retried without an ended event; a partial result
        // in between resets the count.
        for (int i = 0; i < 5; i++) {
            error(ERROR_CLIENT);
            later(400);
        }
        heard("まだ", false);
        for (int i = 0; i < 5; i++) {
            error(ERROR_CLIENT);
            later(400);
        }
        assertTrue(answers("ended").isEmpty());
        // The sixth client error in a row ends the session with STOPPED.
        error(ERROR_CLIENT);
        assertEquals(STOPPED, last("ended", "error"));
    }

    @Test
    public void endedSendsTheErrorAndTheNextStopGetsWhatWasHeard() throws Exception {
        ready(true);
        listen("ended");
        call("start");
        heard("聞こえた", true);
        later(100);
        error(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(STOPPED, last("ended", "error"));
        // A network error ends the session and destroys the engine, but keeps what was heard for
        // the next stop(), which then clears it.
        assertTrue(engine().isDestroyed());
        call("stop");
        assertEquals("聞こえた", last("stop", "text"));
        call("stop");
        assertEquals("", last("stop", "text"));

        call("start");
        // A permission error from the engine is reported with the same message as a denied
        // microphone.
        error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals(DENIED, last("ended", "error"));
    }

    @Test
    public void destroyReleasesTheEngine() throws Exception {
        ready(true);
        call("start");
        controller.pause().stop().destroy();
        // Destroying the activity posts main-looper work, so deliver() runs it before the engine
        // is checked.
        deliver();
        assertTrue(engine().isDestroyed());
    }
}
