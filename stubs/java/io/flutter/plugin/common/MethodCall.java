/*
 * Stand-in for Flutter's MethodCall (io.flutter:flutter_embedding), a library no registry serves.
 * A call from the Dart side, named by method.
 */
package io.flutter.plugin.common;

public final class MethodCall {

    public final String method;

    public MethodCall(String method) {
        this.method = method;
    }
}
