package nl.melvadex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, because the bridge that super builds must already know
        // the plugin.
        registerPlugin(WifiPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Als de app op de achtergrond gaat, de widget direct bijwerken.
        super.onPause();
        WifiWidget.werkAllesBij(this);
    }
}
