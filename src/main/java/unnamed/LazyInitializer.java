package unnamed;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

// Looks up getEngineId on the plugin binding, which older engines lack: null when absent.
// Kind 0 serves EngineIdRegistry, kind 1 EngineIdRegistry2; both look up the same method.
public final class LazyInitializer {
    public final int kind;

    public LazyInitializer(int kind) {
        this.kind = kind;
    }

    public Object invoke() {
        try {
            return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
