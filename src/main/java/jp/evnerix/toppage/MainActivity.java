/*
 * Starts the Capacitor bridge activity with the speech input plugin added to its set of callable
 * plugins.
 */
package jp.evnerix.toppage;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BridgeActivity が Bridge を生成する「前」にネイティブプラグインを登録する。
        registerPlugin(SpeechInputPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
