/*
 * Plain JUnit tests of small low-level helpers, each built directly in its test. They cover an
 * array pool backed by BufferStore entries, a field-updater helper that does compare-and-set on
 * Node and Waiter fields, a toggle that counts activations of an ObservableState, a continuation
 * wrapper that finishes its completion once, and an output stream that counts bytes and checks
 * ranges.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;

public class LibraryPrimitivesTest {
    @Test
    public void arrayPoolGrowsOnlyNonFixedBuffers() {
        // Key (1, "t") holds a growable buffer of capacity 0, and key (2, "t") holds a fixed one
        // of capacity 4.
        BufferStore.put(1, "t", new GrowableBuffer(0, false));
        BufferStore.put(2, "t", new GrowableBuffer(4, true));
        // The non-fixed buffer is seen with capacity 10 after the first obtain and 20 after the
        // second, while the fixed one stays at 4.
        assertEquals(10, ((GrowableBuffer) ArrayPool.obtainArray(1, "t")).capacity);
        assertEquals(20, ((GrowableBuffer) ArrayPool.obtainArray(1, "t")).capacity);
        assertEquals(4, ((GrowableBuffer) ArrayPool.obtainArray(2, "t")).capacity);
    }

    @Test
    public void updaterHelperSetsFields() {
        // One updater for each field the helper touches: Waiter.thread, Waiter.next, Node.waiter,
        // Node.signal and Node.value.
        UpdaterAtomicHelper h = new UpdaterAtomicHelper(
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "thread"),
                AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "next"),
                AtomicReferenceFieldUpdater.newUpdater(Node.class, Waiter.class, "waiter"),
                AtomicReferenceFieldUpdater.newUpdater(Node.class, Signal.class, "signal"),
                AtomicReferenceFieldUpdater.newUpdater(Node.class, Object.class, "value"));
        Node n = new Node();
        Waiter w = new Waiter();
        Signal s = new Signal();
        // Each compare-and-set succeeds only while the field still holds the expected null; a
        // second attempt fails because the field is already set.
        assertTrue(h.casWaiter(n, null, w));
        assertFalse(h.casWaiter(n, null, new Waiter()));
        assertTrue(h.casValue(n, null, "v"));
        assertFalse(h.casValue(n, null, "x"));
        assertTrue(h.casSignal(n, null, s));
        assertFalse(h.casSignal(n, null, new Signal()));
        assertSame(w, n.waiter);
        assertEquals("v", n.value);
        assertSame(s, n.signal);
        // setNext and setThread write without comparing, so a self-link and the current thread are
        // stored as given.
        h.setNext(w, w);
        h.setThread(w, Thread.currentThread());
        assertSame(w, w.next);
        assertSame(Thread.currentThread(), w.thread);
    }

    @Test
    public void toggleCountsAndDeliversOncePerVersion() {
        ObservableState owner = new ObservableState();
        owner.setValue(true);
        ReentrantToggle t = new ReentrantToggle(owner, new MutationGuard(false));
        // Enabling twice counts one activation, and the pending value sets the guard's mutating
        // flag; getAndSet(false) then clears that flag for the next check.
        t.setEnabled(true);
        t.setEnabled(true);
        assertEquals(1, owner.activeCount);
        assertTrue(t.node.mutating.getAndSet(false));
        t.setEnabled(false);
        assertEquals(0, owner.activeCount);
        // Enabling again without a new value must not deliver, so the flag stays clear: each
        // version of the value is delivered once.
        t.setEnabled(true);
        assertFalse(t.node.mutating.get());
        // A new setValue makes a new version, so the next off-and-on cycle delivers again, and the
        // owner ends up outside its state change.
        owner.setValue(true);
        t.setEnabled(false);
        t.setEnabled(true);
        assertTrue(t.node.mutating.get());
        assertFalse(owner.changingActiveState);
    }

    @Test
    public void continuationResumesCompletionOnce() {
        Object[] got = new Object[1];
        Continuation done = new Continuation() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object r) { got[0] = r; }
        };
        // The block returns "now" at once, so the first resumeWith passes it straight to the
        // completion.
        new ResumeContinuation(done, EmptyCoroutineContext.INSTANCE, c -> "now").resumeWith(null);
        assertEquals("now", got[0]);
        ResumeContinuation r = new ResumeContinuation(done, EmptyCoroutineContext.INSTANCE,
                c -> IntrinsicsKt.getCOROUTINE_SUSPENDED());
        // When the block returns COROUTINE_SUSPENDED the completion is not resumed, so got[0]
        // still holds the earlier "now".
        r.resumeWith(null);
        assertEquals("now", got[0]);
        r.resumeWith("later");
        assertEquals("later", got[0]);
        // A third resume hands the completion a failure, which throwOnFailure raises as an
        // IllegalStateException.
        r.resumeWith("again");
        assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(got[0]));
    }

    @Test
    public void countingStreamCountsAndChecksBounds() {
        CountingOutputStream out = new CountingOutputStream();
        out.write(7);
        out.write(new byte[3]);
        out.write(new byte[5], 1, 4);
        // 1 + 3 + 4 bytes, since only the count of the offset/length range is added.
        assertEquals(8, out.bytesWritten);
        // Offset 2 plus length 4 goes past the 5-byte array.
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[5], 2, 4));
        // 1 + Integer.MAX_VALUE overflows int, and the range check must still reject it.
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[5], 1, Integer.MAX_VALUE));
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[5], -1, 1));
    }
}
