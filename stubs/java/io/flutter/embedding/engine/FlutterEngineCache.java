/*
 * Stand-in for the Flutter embedding's FlutterEngineCache (io.flutter:flutter_embedding), a
 * library no registry serves. A process-wide map of engines by id.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {

    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new HashMap<>();

    private FlutterEngineCache() {
    }

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    /** Stores the engine under the id, replacing any engine stored before under it. */
    public synchronized void put(String engineId, FlutterEngine engine) {
        if (engine == null) {
            engines.remove(engineId);
        } else {
            engines.put(engineId, engine);
        }
    }

    /** The engine stored under the id, or null. */
    public synchronized FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    /** Drops the engine stored under the id, if any. */
    public synchronized void remove(String engineId) {
        engines.remove(engineId);
    }
}
