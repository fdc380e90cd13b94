package unnamed;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

// Hands out an id per engine; when the engine reports 0, each messenger gets its own decreasing negative id
public final class EngineIdRegistry
{
    public static final EngineIdRegistry INSTANCE = new EngineIdRegistry();

    // Lazily resolved method that reads the engine id from a plugin binding
    public static final CacheHandle reflectionHelper = new CacheHandle(new LazyInitializer(0));
    /**
     * Weak keys let entries drop once their executor, messenger or binding is collected; these
     * shared maps are touched only inside synchronized methods.
     */
    public static final WeakHashMap<Object, Long> executorIds = new WeakHashMap<Object, Long>();
    public static final WeakHashMap<Object, Long> bindingIds = new WeakHashMap<Object, Long>();
    /**
     * Starts at -1 and only decreases, so each messenger without a recorded id gets a distinct
     * negative id: -1, -2, -3.
     */
    public static long nextId = -1;

    public final synchronized long idForEngine(FlutterEngine engine) {
        long engineId = engine.getEngineId();
        if (engineId == 0) {
            return this.idForMessenger(engine.getDartExecutor());
        }
        // Recording the engine id under its executor makes a later idForMessenger call with that
        // executor return it instead of a new negative id.
        executorIds.put(engine.getDartExecutor(), engineId);
        return engineId;
    }

    public final synchronized long idForBinding(FlutterPlugin.FlutterPluginBinding binding) {
        Long savedId = bindingIds.get(binding);
        if (savedId == null) {
            long engineId = 0;
            Method m = (Method) reflectionHelper.lookup();
            if (m != null) {
                try {
                    // Any failure, including a null or non-Long result, is swallowed and leaves
                    // engineId at 0, which triggers the fallback.
                    engineId = (Long) m.invoke(binding);
                }
                catch (Exception ignored) {
                }
            }
            // Fall back to the messenger's id when the binding gives no usable engine id
            if (engineId == 0L) {
                engineId = INSTANCE.idForMessenger(binding.getBinaryMessenger());
            }
            savedId = engineId;
            bindingIds.put(binding, savedId);
        }
        return savedId;
    }

    public final synchronized long idForMessenger(BinaryMessenger messenger) {
        Long savedId = executorIds.get(messenger);
        if (savedId == null) {
            savedId = nextId--;
            executorIds.put(messenger, savedId);
        }
        return savedId;
    }
}
