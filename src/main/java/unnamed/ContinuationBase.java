/*
 * Subclasses supply invokeSuspend, which receives whatever each resume passes in. resumeWith
 * forwards its return value, or a failure wrapping any thrown exception, to completion.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

// A continuation that runs invokeSuspend on each resume and hands its outcome to the completion,
// unless it suspended.
public abstract class ContinuationBase implements Continuation {
    public final CoroutineContext context;
    public final Continuation completion;

    public ContinuationBase(CoroutineContext context, Continuation completion) {
        this.context = context;
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            // Returning here leaves completion untouched, and only a later resumeWith that does
            // not suspend passes an outcome on.
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return;
            }
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        this.completion.resumeWith(outcome);
    }
}
