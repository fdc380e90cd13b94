package unnamed;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

// Registry that keeps engine ids for FlutterEngines, their messengers and plugin bindings.
public final class EngineIdRegistry2 {
    public static final EngineIdRegistry2 INSTANCE = new EngineIdRegistry2();
    public static final CacheHandle engineIdMethodLookup = new CacheHandle(new LazyInitializer(1));
    /**
     * Weak keys let messengers and bindings be collected without clearing their ids here.
     */
    public static final WeakHashMap engineIdsByMessenger = new WeakHashMap();
    public static final WeakHashMap engineIdsByBinding = new WeakHashMap();
    /**
     * Fallback ids count down from -1, for example -1, -2, -3. An id of 0 always means that no
     * real id is available.
     */
    public static long nextFallbackId = -1L;

    // Returns the engine's own id when it is non-zero and records it for the engine's DartExecutor.
    // Otherwise a fallback id is assigned to the DartExecutor.
    public final synchronized long getEngineId(FlutterEngine flutterEngine) {
        long realId = flutterEngine.getEngineId();
        if (realId == 0L) {
            DartExecutor dartExecutor = flutterEngine.getDartExecutor();
            return this.getFallbackId(dartExecutor);
        }
        // The real id is stored under the DartExecutor, so a later getFallbackId on that executor
        // returns the real id and not a negative one.
        engineIdsByMessenger.put(flutterEngine.getDartExecutor(), realId);
        return realId;
    }

    // Returns the id for a plugin binding. A non-zero id from the looked-up method is used
    // when available; otherwise the binding's BinaryMessenger gets a fallback id.
    public final synchronized long getEngineIdForBinding(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Object cached = engineIdsByBinding.get(flutterPluginBinding);
        if (cached == null) {
            Method method = (Method) engineIdMethodLookup.lookup();
            long resolved = 0L;
            if (method != null) {
                try {
                    resolved = (Long) method.invoke(flutterPluginBinding);
                } catch (Exception e) {
                    resolved = 0L;
                }
            }
            if (resolved == 0L) {
                BinaryMessenger binaryMessenger = flutterPluginBinding.getBinaryMessenger();
                resolved = INSTANCE.getFallbackId(binaryMessenger);
            }
            cached = Long.valueOf(resolved);
            engineIdsByBinding.put(flutterPluginBinding, cached);
        }
        return ((Number) cached).longValue();
    }

    // Returns a stable fallback id for the given BinaryMessenger. Fallback ids count down from -1.
    public final synchronized long getFallbackId(BinaryMessenger binaryMessenger) {
        Object cached = engineIdsByMessenger.get(binaryMessenger);
        // Each messenger gets its fallback id once and keeps it on every later call.
        if (cached == null) {
            cached = Long.valueOf(nextFallbackId);
            --nextFallbackId;
            engineIdsByMessenger.put(binaryMessenger, cached);
        }
        return ((Number) cached).longValue();
    }
}
