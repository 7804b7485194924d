/*
 * Stand-in for the Flutter embedding's FlutterActivity (io.flutter:flutter_embedding), a library
 * no registry serves. The Flutter engine is not part of this build: this is a plain Activity that
 * is started the way the app starts the real one (an intent naming a cached engine). In place of
 * the module's Dart side it makes the call that side makes on opening, on each method channel the
 * app bound to the engine (the method names are the module's contract, as the app's handlers show
 * them), and shows the app's answers on a plain screen.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterActivity extends Activity {

    private static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    /** The call the module's Dart side makes on each channel when its screen opens. */
    private static final Map<String, String> FIRST_CALLS = new HashMap<>();

    static {
        FIRST_CALLS.put("com.drarobex.note/view_teacher_assignment", "getAssignmentIdWithTeacherId");
        FIRST_CALLS.put("com.drarobex.note/view_assignment", "getAssignmentIdWithStudentId");
        FIRST_CALLS.put("com.drarobex.note/assignment", "getTeacherUserId");
    }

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
        FlutterEngine engine = engineId == null ? null : FlutterEngineCache.getInstance().get(engineId);
        final StringBuilder text = new StringBuilder();
        if (engine == null) {
            text.append("This screen is not available.");
        } else {
            text.append("This screen (").append(engineId).append(") is a Flutter module, which is not part of this build.");
            for (Map.Entry<String, MethodChannel> channel : engine.getDartExecutor().getChannels().entrySet()) {
                final String method = FIRST_CALLS.get(channel.getKey());
                if (method != null) {
                    channel.getValue().invokeFromDart(method, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            text.append("\n").append(method).append(": ").append(result);
                        }
                    });
                }
            }
        }
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(text);
        setContentView(message);
    }
}
