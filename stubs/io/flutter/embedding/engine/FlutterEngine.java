// Stand-in for Flutter's engine (not served): holds an id and the Dart executor that carries
// channel messages.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final long engineId;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(long engineId) {
        this.engineId = engineId;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public long getEngineId() {
        return engineId;
    }
}
