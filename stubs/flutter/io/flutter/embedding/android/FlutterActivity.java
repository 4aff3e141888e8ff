// Stand-in for the Flutter engine's FlutterActivity (no registry serves the engine): it starts the
// stand-in engine and hands it to configureFlutterEngine, as the real embedding does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        switchToNormalTheme();
        super.onCreate(savedInstanceState);
        // Every onCreate builds a new engine here and registers no plugins, unlike the real
        // embedding's delegate.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Plug-ins and channels are set up here by subclasses. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The launch theme gives way to the one named by the NormalTheme meta-data, if any. */
    private void switchToNormalTheme() {
        try {
            Bundle meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            int theme = meta != null ? meta.getInt("io.flutter.embedding.android.NormalTheme", -1) : -1;
            if (theme != -1) setTheme(theme);
        } catch (PackageManager.NameNotFoundException ignored) {}
    }
}
