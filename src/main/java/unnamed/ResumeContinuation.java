/*
 * Runs a one-shot suspending body as a coroutine state machine: label 0 invokes the body, label 1
 * returns the resumed result, and any later call reports an illegal state.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class ResumeContinuation extends ContinuationBase {
    public int label;
    public final kotlin.jvm.functions.Function1 body;

    public ResumeContinuation(Continuation continuation, kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function1 block) {
        super(context, continuation);
        this.body = block;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.label;
        if (i != 0) {
            if (i == 1) {
                this.label = 2;
                kotlin.ResultKt.throwOnFailure(obj);
                return obj;
            }
            Logger.illegalState("This coroutine had already completed");
            return null;
        }
        // The label is set before the body runs, so a suspension followed by a resume takes the
        // label-1 branch and returns the resumed value.
        this.label = 1;
        kotlin.ResultKt.throwOnFailure(obj);
        return this.body.invoke(this);
    }
}
