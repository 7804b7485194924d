/*
 * Stand-in for the Flutter embedding's DartExecutor (io.flutter:flutter_embedding), a library no
 * registry serves. No Dart code runs: executing an entrypoint only records it. The executor is
 * also the messenger method channels are bound to; it keeps them by name for the stand-in
 * FlutterActivity, which plays the Dart side's calls.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

public class DartExecutor {

    private DartEntrypoint entrypoint;
    private final Map<String, MethodChannel> channels = new LinkedHashMap<>();

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        this.entrypoint = dartEntrypoint;
    }

    /** Method channels are bound to the executor itself. */
    public DartExecutor getBinaryMessenger() {
        return this;
    }

    /** A channel whose handler was set, under its name (a later one replaces an earlier one). */
    public synchronized void bind(String name, MethodChannel channel) {
        channels.put(name, channel);
    }

    public synchronized Map<String, MethodChannel> getChannels() {
        return new LinkedHashMap<>(channels);
    }

    public static class DartEntrypoint {
        private final String functionName;

        private DartEntrypoint(String functionName) {
            this.functionName = functionName;
        }

        /** The app's "main" function. */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
