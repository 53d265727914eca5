package kotlinx.coroutines.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.internal.SafeCollector;

/** The resumable frame of {@link SafeFlow#collect} for kind 0. */
final class SafeFlowCollectFrame extends ContinuationImpl {
    /** Set by collect before it suspends; the resume at label 1 releases it. */
    SafeCollector collector;
    int label;
    /** The value or failure the frame was resumed with. */
    Object result;
    final SafeFlow flow;

    SafeFlowCollectFrame(SafeFlow flow, Continuation continuation) {
        super(continuation);
        this.flow = flow;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The high bit tells collect that this frame is resuming, not starting a new call.
        this.label |= Integer.MIN_VALUE;
        return this.flow.collect(null, this);
    }
}
