package kotlinx.coroutines.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.internal.SafeCollector;

/**
 * The resumable frame of {@link SafeFlow#collect} for kind 0. It takes the library's class of
 * this name on the class path, so the library's own flow builder is not used with it.
 */
final class AbstractFlow$collect$1 extends ContinuationImpl {
    /** Set by collect before it suspends; the resume at label 1 releases it. */
    SafeCollector L$0;
    int label;
    /** The value or failure the frame was resumed with. */
    Object result;
    final SafeFlow this$0;

    AbstractFlow$collect$1(SafeFlow flow, Continuation continuation) {
        super(continuation);
        this.this$0 = flow;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The high bit tells collect that this frame is resuming, not starting a new call.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.collect(null, this);
    }
}
