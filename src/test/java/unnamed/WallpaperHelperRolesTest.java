/*
 * Robolectric tests of the roles that WallpaperHelper constants play. KIND_1 creates models,
 * encodes and decodes string lists as Base64, wraps named components, parses notification data and
 * gives a preference summary. KIND_3 to KIND_5 each provide a coroutine dispatcher over one
 * qualified executor. makeLine builds a straight line between two points.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.preference.EditTextPreference;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHelperRolesTest {
    /**
     * A public static class with the implicit no-argument constructor, so the helper can create it
     * from a descriptor.
     */
    public static class Model implements ScreenModel {
    }

    private final WallpaperHelper helper = WallpaperHelper.KIND_1;

    @Test
    public void createsModelsAndFailsForClassesItCannotMake() {
        assertTrue(helper.createForDescriptor(new ClassDescriptor(Model.class), new CreationOptions()) instanceof Model);
        // ScreenModel is an interface and cannot be instantiated, so creating it must fail with an
        // unchecked exception.
        assertThrows(RuntimeException.class, () -> helper.createForClass(ScreenModel.class));
    }

    @Test
    public void listRoundTripDropsNonStrings() {
        // The integer 1 is left out, so only the strings come back, in their original order.
        assertEquals(Arrays.asList("a", "b"), helper.decodeList(helper.encodeList(Arrays.asList("a", 1, "b"))));
    }

    @Test
    public void decodeFailsUncheckedOnNonListOrBadBase64() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java-serialized String rather than a list, Base64-encoded with default flags.
        new ObjectOutputStream(bytes).writeObject("x");
        String notList = Base64.encodeToString(bytes.toByteArray(), 0);
        assertThrows(ClassCastException.class, () -> helper.decodeList(notList));
        // "A" is not valid Base64, and Android's decoder rejects it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> helper.decodeList("A"));
    }

    @Test
    public void providesDispatcherForKindsExecutor() {
        // Three distinct no-op executors, so assertSame shows which qualifier each kind chose.
        Executor bg = r -> { }, blocking = r -> { }, ui = r -> { };
        Map<QualifiedKey, Executor> executors = new HashMap<>();
        executors.put(new QualifiedKey(BackgroundQualifier.class, Executor.class), bg);
        executors.put(new QualifiedKey(BlockingQualifier.class, Executor.class), blocking);
        executors.put(new QualifiedKey(UiQualifier.class, Executor.class), ui);
        // The lookup is just the map's get, keyed by qualifier plus the Executor type.
        DependencyLookup lookup = executors::get;
        assertSame(bg, executorOf(WallpaperHelper.KIND_3, lookup));
        assertSame(blocking, executorOf(WallpaperHelper.KIND_4, lookup));
        assertSame(ui, executorOf(WallpaperHelper.KIND_5, lookup));
    }

    private static Executor executorOf(WallpaperHelper helper, DependencyLookup lookup) {
        // provideExecutor returns a dispatcher that wraps the executor, and getExecutor unwraps
        // it.
        return ((ExecutorCoroutineDispatcher) helper.provideExecutor(lookup)).getExecutor();
    }

    @Test
    public void wrapsNamedComponentsInOrder() {
        Set types = Set.of(String.class), deps = Set.of(), events = Set.of(Integer.class);
        Object factory = new Object();
        // Arguments in order: name, provided types, dependencies, instantiation 1, type 2, factory
        // and published events.
        RegisteredComponent named = new RegisteredComponent("n", types, deps, 1, 2, factory, events);
        RegisteredComponent unnamed = new RegisteredComponent(null, types, deps, 0, 0, factory, events);
        // The named component is replaced by a copy whose factory is a NamedFactory holding the
        // name and the original component; the unnamed one passes through as the same instance,
        // and the order is kept.
        List out = helper.wrapComponents(() -> Arrays.asList(named, unnamed));

        RegisteredComponent wrapped = (RegisteredComponent) out.get(0);
        NamedFactory wrapper = (NamedFactory) wrapped.factory;
        assertEquals("n", wrapped.name);
        assertEquals("n", wrapper.name);
        assertSame(named, wrapper.component);
        assertEquals(Arrays.asList(types, deps, 1, 2, events),
                Arrays.asList(wrapped.providedTypes, wrapped.dependencies, wrapped.instantiation, wrapped.type, wrapped.publishedEvents));
        assertSame(unnamed, out.get(1));
        assertEquals(2, out.size());
    }

    @Test
    public void parsesNotificationDataOrNull() {
        Intent intent = new Intent("x");
        Bundle bundle = new Bundle();
        bundle.putParcelable("notification_data", intent);
        // The parcelable under "notification_data" is wrapped in a NotificationPayload, and a
        // bundle without it gives null.
        assertSame(intent, ((NotificationPayload) helper.parseNotificationData(() -> bundle)).intent);
        assertNull(helper.parseNotificationData(() -> new Bundle()));
    }

    @Test
    public void summaryIsNotSet() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A preference with no text shows the not_set string.
        assertEquals(context.getString(com.dorvafen.wallsync.R.string.not_set),
                helper.getSummary(new EditTextPreference(context)));
    }

    @Test
    public void makeLineGoesFromFirstToSecondPoint() {
        // approximate returns (fraction, x, y) triples, so the line starts at (1, 2) at fraction 0
        // and ends at (5, 8) at fraction 1.
        assertArrayEquals(new float[]{0, 1, 2, 1, 5, 8}, WallpaperHelper.makeLine(1, 2, 5, 8).approximate(0.5f), 0f);
    }
}
