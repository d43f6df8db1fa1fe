/*
 * Exposes Android speech recognition to JavaScript as a held session: start() opens it, stop()
 * ends it with the collected text, and cancel() discards it. The plugin methods post their work to
 * a main-looper handler; the recognizer is created there, and its listener callbacks update the
 * same fields. While holding, each segment's final text joins heard and the recognizer restarts
 * after a short delay, so one session spans many utterances. Delayed runnables cap the wait for
 * readiness in start() and for the final result in stop(); finish() folds the last partial into
 * the joined text.
 */
package jp.evnerix.toppage;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Android の SpeechRecognizer を使う音声入力プラグイン。
 *
 * JS側契約:
 *   start()            → マイク準備完了（onReadyForSpeech）または2秒経過で resolve される。
 *   stop()             → { text } を返す
 *   cancel()           → 結果なしで resolve
 *   partial イベント   → { text: 全確定発話+最新リビジョン }
 *   ended イベント     → { error: string }（保持中に回復できないエラーで終了したときのみ発火する）
 *
 * 保持中は、認識が区切られても SpeechRecognizer を黙って再起動して聴き続ける。
 */
@CapacitorPlugin(
    name = "SpeechInput",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class SpeechInputPlugin extends Plugin implements RecognitionListener {

    /** stop() 後に区切りの確定を待つ時間の上限。 */
    private static final long FINISH_TIMEOUT_MS = 4000L;
    /** start() を onReadyForSpeech まで待たせる時間の上限。 */
    private static final long READY_TIMEOUT_MS = 2000L;
    /** エンジンの連続エラーが無限再試行になるのを防ぐ上限。 */
    private static final int MAX_CLIENT_RETRIES = 5;

    // Runs the posted plugin work and the restart, finish and ready timers on the main thread.
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Created on the first begin() and reused across sessions; destroyed on plugin destroy or a
    // fatal error while holding, after which begin() creates another.
    private SpeechRecognizer recognizer;
    private PluginCall startCall;   // onReadyForSpeechまで、または2秒のフェイルセーフまで待機中
    private PluginCall stopCall;    // onResults/onErrorまで待機中
    private String finishedText;    // 全確定発話の連結結果(stop到着がエンジンの終了より遅い場合に保持)
    // Counts ERROR_CLIENT restarts in a row; any non-blank partial result sets it back to zero.
    private int clientRetries = 0;

    // ── 認識状態 ──
    private final List<String> heard = new ArrayList<>(); // 全区間の確定発話
    private boolean holding = false;      // 保持中＝区切られても黙って再起動する
    private boolean listening = false;    // 現在のSpeechRecognizerインスタンスが生きている
    private String partial = "";          // 現区間の最新リビジョン(部分結果 or 確定時の予備)

    private final Runnable restart = () -> {
        // holding is checked again at run time, since stop(), cancel() or an error may end the
        // session during the delay.
        if (holding && recognizer != null) startListening();
    };
    // Runs when the engine never reports after stopListening, or when start() comes first; finish()
    // then answers stop() with whatever was gathered.
    private final Runnable finishTimeout = () -> {
        // After this cancel, finish() clears listening, so late onResults or onError calls return
        // early.
        if (listening && recognizer != null) recognizer.cancel();
        finish();
    };
    private final Runnable resolveStart = () -> {
        // startCall is nulled after resolving, so the timer, onReadyForSpeech, begin(), reset()
        // and finish() can all run this without resolving twice.
        if (startCall != null) startCall.resolve();
        startCall = null;
    };

    @PluginMethod
    public void start(final PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphoneResult");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void microphoneResult(final PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
        } else {
            call.reject("マイクの使用が許可されていません");
        }
    }

    private void begin(final PluginCall call) {
        ui.post(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("音声認識が使えません（Google アプリの音声入力が必要です）");
                return;
            }
            // A stop() still waiting for the engine gets what was heard before the new session.
            if (stopCall != null) finishTimeout.run();
            // Drops the previous session's timers so an old restart or timeout cannot act on the
            // new one.
            clearTimers();
            resolveStart.run(); // 未解決のstart待ちが残っていたら解決しておく
            holding = true;
            heard.clear();
            partial = "";
            finishedText = null;
            clientRetries = 0;
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(this);
            }
            // A segment still live from an earlier session is cancelled before the same recognizer
            // listens again.
            if (listening) recognizer.cancel();
            startCall = call;
            startListening();
            ui.postDelayed(resolveStart, READY_TIMEOUT_MS);
        });
    }

    private void clearTimers() {
        ui.removeCallbacks(restart);
        ui.removeCallbacks(finishTimeout);
        ui.removeCallbacks(resolveStart);
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        ui.post(() -> {
            // For example, when a fatal error ended a holding session, finish() stored the text
            // and the next stop() returns it here.
            if (finishedText != null) { // エンジンの終了がstopより先に到着していた場合
                resolveText(call, finishedText);
                finishedText = null;
                return;
            }
            // With holding off, the pending onResults or onError goes to finish() instead of
            // restarting.
            holding = false;
            ui.removeCallbacks(restart);
            if (!listening) {
                // 区切りと区切りの間(或いは準備中)にstopが来た — そのまま確定する
                keepPartial();
                resolveText(call, joinHeard());
                return;
            }
            // 認識中は区切りの確定を待ち、確定側で結果を返して終了する。
            // An earlier stop() still waiting gets empty text so its promise does not stay open.
            if (stopCall != null) resolveText(stopCall, "");
            stopCall = call;
            recognizer.stopListening();
            // If the engine never reports, finishTimeout cancels it after 4000 ms and answers with
            // what was heard.
            ui.postDelayed(finishTimeout, FINISH_TIMEOUT_MS);
        });
    }

    @PluginMethod
    public void cancel(final PluginCall call) {
        ui.post(() -> {
            reset();
            call.resolve();
        });
    }

    /**
     * プラグイン破棄時に状態を戻し、認識器を解放する。
     */
    @Override
    protected void handleOnDestroy() {
        ui.post(() -> {
            reset();
            if (recognizer != null) recognizer.destroy();
            recognizer = null;
        });
    }

    private void reset() {
        holding = false;
        clearTimers();
        resolveStart.run();
        // Only a live segment is cancelled; listening is cleared next so its late callbacks are
        // ignored.
        if (listening && recognizer != null) recognizer.cancel();
        listening = false;
        heard.clear();
        partial = "";
        finishedText = null;
        if (stopCall != null) {
            resolveText(stopCall, "");
            stopCall = null;
        }
    }

    private void startListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // 終了判定までの無音の長さ（ベンダー独自extra）。
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000L);
        // listening is set before the request so callbacks for this segment pass the guards in
        // onResults and onError.
        listening = true;
        recognizer.startListening(intent);
    }

    private void keepPartial() {
        // Only non-blank text is kept, trimmed; partial is emptied either way so a revision cannot
        // be added twice.
        if (!partial.trim().isEmpty()) heard.add(partial.trim());
        partial = "";
    }

    private String joinHeard() {
        // Example: heard ["a", "b c"] gives "a b c"; heard is emptied so the words are returned
        // once.
        String t = String.join(" ", heard).trim();
        heard.clear();
        return t;
    }

    private void resolveText(final PluginCall call, final String text) {
        JSObject ret = new JSObject();
        ret.put("text", text);
        call.resolve(ret);
    }

    private void finish() {
        clearTimers();
        resolveStart.run();
        listening = false;
        // The last revision is folded into heard before joining, so text never confirmed by
        // onResults still reaches the caller.
        keepPartial();
        String text = joinHeard();
        if (stopCall != null) {
            resolveText(stopCall, text);
            stopCall = null;
        } else {
            // With no stop() waiting, the text is held so the next stop() can return it at once.
            finishedText = text;
        }
    }

    private void notifyPartial(final String text) {
        JSObject ret = new JSObject();
        ret.put("text", text);
        notifyListeners("partial", ret);
    }

    /**
     * bundleから最上位候補を安全に取り出す。
     */
    private static String best(final Bundle bundle) {
        if (bundle == null) return "";
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Takes the top-ranked hypothesis; a null bundle, list or first entry gives an empty
        // string.
        return (matches != null && !matches.isEmpty() && matches.get(0) != null) ? matches.get(0) : "";
    }

    @Override
    public void onPartialResults(final Bundle partialResults) {
        String t = best(partialResults);
        if (t.trim().isEmpty()) return;
        partial = t;
        // Text arriving shows the engine is working again, so the client-error retry count starts
        // over.
        clientRetries = 0;
        // 全確定発話＋最新リビジョンを通知する。
        notifyPartial(heard.isEmpty() ? t : String.join(" ", heard) + " " + t);
    }

    @Override
    public void onResults(final Bundle results) {
        if (!listening) return;
        String t = best(results);
        // A blank final result keeps the last partial as the segment's text.
        if (!t.trim().isEmpty()) partial = t;

        if (holding) {
            // 保持中 — 黙って再待機してよい
            keepPartial();
            listening = false;
            notifyPartial(String.join(" ", heard));
            // restart runs after 100 ms and starts a new segment only if still holding.
            ui.postDelayed(restart, 100L);
            return;
        }
        finish();
    }

    @Override
    public void onError(final int error) {
        if (!listening) return;
        // Example: no-match, speech timeout and busy restart after 150 ms with no limit;
        // ERROR_CLIENT restarts after 400 ms until clientRetries reaches 5.
        boolean noSpeech = (error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        boolean retryable = (error == SpeechRecognizer.ERROR_CLIENT && clientRetries < MAX_CLIENT_RETRIES);
        boolean wasHolding = holding;
        if (wasHolding && (noSpeech || retryable)) {
            if (retryable) clientRetries++;
            keepPartial(); // 途中までの部分結果を確定しておく
            listening = false;
            ui.postDelayed(restart, retryable ? 400L : 150L);
            return;
        }
        // Other errors, or any error after stop() cleared holding, end the session, and finish()
        // still delivers the text collected.
        holding = false;
        finish();
        // If holding was already off, no ended event is sent.
        if (!wasHolding) return;
        if (recognizer != null) recognizer.destroy();
        recognizer = null;
        JSObject ret = new JSObject();
        String msg;
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            msg = "マイクの使用が許可されていません";
        } else {
            msg = "音声認識が途中で止まりました（通信状態を確認してください）";
        }
        ret.put("error", msg);
        notifyListeners("ended", ret);
    }

    @Override
    public void onReadyForSpeech(final Bundle params) {
        // マイクの準備ができた — startの呼び出し元を返す。
        ui.removeCallbacks(resolveStart);
        resolveStart.run();
    }

    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(final float rmsdB) {}
    @Override public void onBufferReceived(final byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(final int eventType, final Bundle params) {}
}
