/*
 * Stand-in for Flutter's MethodChannel (io.flutter:flutter_embedding), a library no registry
 * serves. No Dart side exists in this build: the channel keeps its name, its messenger and the
 * handler the app sets, which answers the calls the stand-in FlutterActivity makes for the Dart
 * side.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {

    private final DartExecutor messenger;
    private final String name;
    private MethodCallHandler handler;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
        messenger.bind(name, this);
    }

    /** A call from the Dart side: the app's handler answers it through result. */
    public void invokeFromDart(String method, Result result) {
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method), result);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
    }
}
