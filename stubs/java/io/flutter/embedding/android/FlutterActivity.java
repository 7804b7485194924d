/*
 * Stand-in for the Flutter embedding's FlutterActivity (io.flutter:flutter_embedding), a library
 * no registry serves. The Flutter engine is not part of this build: this is a plain Activity that
 * is started the way the app starts the real one (an intent naming a cached engine) and shows a
 * plain screen saying the Flutter module is not available.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {

    private static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    public static CachedEngineIntentBuilder withCachedEngine(String cachedEngineId) {
        return new CachedEngineIntentBuilder(cachedEngineId);
    }

    public static class CachedEngineIntentBuilder {
        private final String cachedEngineId;

        CachedEngineIntentBuilder(String cachedEngineId) {
            this.cachedEngineId = cachedEngineId;
        }

        public Intent build(Context context) {
            return new Intent(context, FlutterActivity.class)
                    .putExtra(EXTRA_CACHED_ENGINE_ID, cachedEngineId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        boolean cached = engineId != null && FlutterEngineCache.getInstance().get(engineId) != null;
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(cached
                ? "This screen (" + engineId + ") is a Flutter module, which is not part of this build."
                : "This screen is not available.");
        setContentView(message);
    }
}
