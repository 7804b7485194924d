/*
 * Stand-in for the Flutter embedding's FlutterEngine (io.flutter:flutter_embedding), a library no
 * registry serves. No Dart code runs: the engine only holds its DartExecutor and NavigationChannel
 * so that the calling code can configure it, cache it and bind method channels to it.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();

    public FlutterEngine(Context context) {
        // nothing to load: there is no native engine in this build
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public void destroy() {
        // nothing to stop: no native engine runs
    }
}
