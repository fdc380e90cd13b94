/*
 * Robolectric tests of lookup registries and small Android and Flutter glue classes. They check
 * message info lookup over lite messages, a type adapter registry, two registries that give
 * Flutter engines and messengers ids, defaults of a notification action, a platform-view focus
 * listener, an activity host, and the alarm tag's logging.
 */
package unnamed;

import static org.junit.Assert.*;

import android.os.Looper;
import android.view.View;

import androidx.core.graphics.drawable.IconCompat;

import com.dorvafen.wallsync.R;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.systemchannels.PlatformViewCreationRequest;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryRegistriesTest {
    /**
     * A single marker instance; the lookup must return exactly this object for Msg.
     */
    static final MessageSchemaInfo INFO = new MessageSchemaInfo() {};

    /**
     * Registers its default instance when the class loads and answers only method 3 with INFO, so
     * a successful lookup shows that the lookup calls runMethod(3).
     */
    static class Msg extends LiteMessage {
        static { registerDefaultInstance(Msg.class, new Msg()); }
        public Object runMethod(int method) { return method == 3 ? INFO : null; }
    }

    /**
     * Throws for every method, so the lookup's failure path can be exercised.
     */
    static class BadMsg extends LiteMessage {
        static { registerDefaultInstance(BadMsg.class, new BadMsg()); }
        public Object runMethod(int method) { throw new IllegalArgumentException(); }
    }

    @Test
    public void messageInfo() {
        assertSame(INFO, MessageInfoLookup.INSTANCE.getMessageInfo(Msg.class));
        // A class that is not a lite message gets null rather than an exception.
        assertNull(MessageInfoLookup.INSTANCE.getMessageInfo(String.class));
        // The wrapping exception's message ends with the failing class's name.
        RuntimeException e = assertThrows(RuntimeException.class, () -> MessageInfoLookup.INSTANCE.getMessageInfo(BadMsg.class));
        assertTrue(e.getMessage().endsWith(BadMsg.class.getName()));
        assertThrows(IllegalStateException.class, () -> new MessageInfoLookup(1).getMessageInfo(Msg.class));
    }

    @Test
    public void adapters() {
        TypeAdapterRegistry r = new TypeAdapterRegistry();
        // A new registry already maps Date and Boolean to shared static adapters.
        assertSame(TypeAdapterRegistry.dateAdapter, r.valueWriters.get(Date.class));
        TypeEncoder enc = new TypeEncoder() {};
        // register returns the registry itself, so calls can be chained.
        assertSame(r, r.register(String.class, enc));
        assertSame(enc, r.encoders.get(String.class));
        // Registering an encoder for String adds no value writer for it.
        assertNull(r.valueWriters.get(String.class));
        assertSame(TypeAdapterRegistry.booleanAdapter, r.valueWriters.get(Boolean.class));
    }

    @Test
    public void engineIds() {
        // An engine built with id 7 reports 7 both directly and through a binding on its own
        // executor.
        FlutterEngine real = new FlutterEngine(7);
        DartExecutor m1 = new DartExecutor(), m2 = new DartExecutor();
        assertEquals(7, EngineIdRegistry.INSTANCE.idForEngine(real));
        assertEquals(7, EngineIdRegistry.INSTANCE.idForBinding(new FlutterPluginBinding(real.getDartExecutor())));
        // A messenger that belongs to no engine gets a negative id. The next new messenger gets a
        // - 1, and asking again for m1 returns the same a, so ids are kept per messenger and count
        // down.
        long a = EngineIdRegistry.INSTANCE.idForBinding(new FlutterPluginBinding(m1));
        assertTrue(a < 0);
        assertEquals(a - 1, EngineIdRegistry.INSTANCE.idForMessenger(m2));
        assertEquals(a, EngineIdRegistry.INSTANCE.idForMessenger(m1));

        EngineIdRegistry2 r2 = EngineIdRegistry2.INSTANCE;
        // In the second registry an engine with id 0 is given a negative id, and a binding on that
        // engine's executor maps to the same id.
        FlutterEngine zero = new FlutterEngine(0);
        long b = r2.getEngineId(zero);
        assertTrue(b < 0);
        assertEquals(b, r2.getEngineIdForBinding(new FlutterPluginBinding(zero.getDartExecutor())));
        // m1 already has id a in the first registry, but here it gets b - 1 from this registry's
        // own counter.
        assertEquals(b - 1, r2.getEngineIdForBinding(new FlutterPluginBinding(m1)));
        assertEquals(7, r2.getEngineId(real));
        assertEquals(7, r2.getFallbackId(real.getDartExecutor()));
    }

    @Test
    public void androidParts() {
        // Null arguments fall back to an empty title and a resource icon using
        // common_full_open_on_phone.
        NotificationAction action = new NotificationAction(null, null);
        assertEquals("", action.title);
        assertEquals(IconCompat.TYPE_RESOURCE, action.icon.getType());
        assertEquals(R.drawable.common_full_open_on_phone, action.iconResId);

        PlatformViewsController ctr = new PlatformViewsController();
        View view = new View(RuntimeEnvironment.getApplication());
        // Gaining focus stores the request's view id 4 in the controller, and losing focus clears
        // it to null.
        new PlatformViewFocusListener(ctr, new PlatformViewCreationRequest(4), 0).onFocusChange(view, true);
        assertEquals(Integer.valueOf(4), ctr.focusedViewId);
        new PlatformViewFocusListener(ctr, new PlatformViewCreationRequest(4), 1).onFocusChange(view, false);
        assertNull(ctr.focusedViewId);

        FlutterFragmentActivity activity = new FlutterFragmentActivity();
        BaseActivityHost host = new BaseActivityHost(activity) {};
        assertSame(activity, host.hostActivity);
        // The host keeps the activity and a handler on the current thread's looper.
        assertEquals(Looper.myLooper(), host.mainHandler.getLooper());

        assertEquals(0, AlarmTags.ALARM_TAG_ID);
        // The log under tag "WallSync" must already contain "Alarms".
        assertTrue(ShadowLog.getLogsForTag("WallSync").stream().anyMatch(l -> l.msg.equals("Alarms")));
        Callback callback = result -> assertNull(result);
        callback.onResult(null);
    }
}
