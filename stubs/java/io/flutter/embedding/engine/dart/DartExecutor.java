/*
 * Stand-in for the Flutter embedding's DartExecutor (io.flutter:flutter_embedding), a library no
 * registry serves. No Dart code runs: executing an entrypoint only records it. The executor is
 * also the messenger method channels are bound to.
 */
package io.flutter.embedding.engine.dart;

public class DartExecutor {

    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        this.entrypoint = dartEntrypoint;
    }

    /** Method channels are bound to the executor itself. */
    public DartExecutor getBinaryMessenger() {
        return this;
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
