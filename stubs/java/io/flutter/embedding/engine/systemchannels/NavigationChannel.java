/*
 * Stand-in for the Flutter embedding's NavigationChannel (io.flutter:flutter_embedding), a
 * library no registry serves. It keeps the initial route the app sets.
 */
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {

    private String initialRoute = "/";

    public void setInitialRoute(String initialRoute) {
        this.initialRoute = initialRoute;
    }
}
