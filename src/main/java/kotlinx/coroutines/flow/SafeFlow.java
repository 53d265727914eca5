/*
 * Implements Flow.collect in two modes chosen by kind: kind 0 runs a stored suspending block
 * against a SafeCollector that wraps the downstream collector, while any other kind collects an
 * upstream Flow stored in block through a UserKnobCollector built from the downstream collector
 * and an integer selector. The kind-0 path is a hand-written state machine in which a
 * SafeFlowCollectFrame keeps the label, the pending result and the SafeCollector across a
 * suspension, so a resumed call finishes the same collection. Both paths pass COROUTINE_SUSPENDED
 * back unchanged and otherwise return Unit.
 */
package kotlinx.coroutines.flow;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.internal.SafeCollector;
import org.amnezia.awg.util.UserKnobCollector;
import org.amnezia.awg.widget.ToggleSwitch;

/** Shared flow implementation; {@code kind} selects which wrapped behaviour {@link #collect} runs. */
public final class SafeFlow implements Flow, ToggleSwitch.OnBeforeCheckedChangeListener {
    /**
     * Fixed at construction; 0 selects the block path in collect and every other value selects the
     * upstream path with a selector derived from it.
     */
    public final int kind;
    /**
     * Holds a Function2 for kind 0 or an upstream Flow for other kinds; the kind-only constructor
     * leaves it null, so it has to be assigned before collect or the call on it throws
     * NullPointerException.
     */
    public Object block;

    public SafeFlow(int kind) {
        this.kind = kind;
    }

    /**
     * Always uses kind 0, so block must be a Function2 taking the collector and a continuation.
     */
    public SafeFlow(Object block) {
        this.kind = 0;
        this.block = block;
    }

    /**
     * Non-zero kinds cast block to Flow in collect, so flow must be the upstream to collect.
     */
    public SafeFlow(Flow flow, int kind) {
        this.kind = kind;
        this.block = flow;
    }

    @Override // kotlinx.coroutines.flow.Flow
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        switch (this.kind) {
            case 0: {
                // Resumable state: label 0 starts the block, label 1 resumes after it suspended.
                SafeFlowCollectFrame frame;
                // A frame is reused only if it is a SafeFlowCollectFrame whose label has the sign
                // bit set; subtracting Integer.MIN_VALUE clears that bit, e.g. a stored 0x80000001
                // becomes label 1. Any other continuation gets a new frame wrapping it, starting
                // at label 0.
                if (continuation instanceof SafeFlowCollectFrame
                        && (((SafeFlowCollectFrame) continuation).label & Integer.MIN_VALUE) != 0) {
                    frame = (SafeFlowCollectFrame) continuation;
                    frame.label -= Integer.MIN_VALUE;
                } else {
                    frame = new SafeFlowCollectFrame(this, continuation);
                }
                // On resume this carries the block's outcome, and throwOnFailure rethrows it if it
                // is a failure.
                Object result = frame.result;
                SafeCollector safeCollector;
                if (frame.label == 0) {
                    ResultKt.throwOnFailure(result);
                    safeCollector = new SafeCollector(flowCollector, frame.getContext());
                    try {
                        // The collector and label 1 are stored before the call because, if the
                        // block suspends, the next entry takes the label-1 branch and needs this
                        // same collector to release.
                        frame.collector = safeCollector;
                        frame.label = 1;
                        // On suspension control returns to the caller without releasing the
                        // collector; release happens when the resumed call reaches the end.
                        if (((Function2) this.block).invoke(safeCollector, frame) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                            return CoroutineSingletons.COROUTINE_SUSPENDED;
                        }
                    } catch (Throwable e) {
                        // Releasing before rethrowing means the collector is released on both the
                        // normal and the failing exit of the block.
                        safeCollector.releaseIntercepted();
                        throw e;
                    }
                } else if (frame.label == 1) {
                    safeCollector = frame.collector;
                    try {
                        ResultKt.throwOnFailure(result);
                    } catch (Throwable e) {
                        safeCollector.releaseIntercepted();
                        throw e;
                    }
                } else {
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                }
                safeCollector.releaseIntercepted();
                return Unit.INSTANCE;
            }
            case 1:
                // Each variant wraps the downstream collector with its own selector. The mapping
                // is not the identity: kind 1 uses 1, 2 uses 0, 3 uses 2.
                Object objInvoke3 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 1), continuation);
                // The caller's continuation goes straight to the upstream, so no frame of this
                // class is created; whatever value the upstream returns is replaced by Unit unless
                // it suspended.
                return objInvoke3 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke3 : Unit.INSTANCE;
            case 2:
                Object objInvoke4 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 0), continuation);
                return objInvoke4 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke4 : Unit.INSTANCE;
            case 3:
                Object objInvoke5 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 2), continuation);
                return objInvoke5 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke5 : Unit.INSTANCE;
            case 4:
                // Kinds 4 to 6 pass the kind minus one, e.g. kind 5 passes selector 4.
                Object objInvoke6 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 3), continuation);
                return objInvoke6 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke6 : Unit.INSTANCE;
            case 5:
                Object objInvoke7 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 4), continuation);
                return objInvoke7 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke7 : Unit.INSTANCE;
            case 6:
                Object objInvoke8 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 5), continuation);
                return objInvoke8 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke8 : Unit.INSTANCE;
            default:
                // Every kind not listed, including negatives and 7 or more, uses selector 6.
                Object objInvoke9 = ((Flow) this.block).collect(new UserKnobCollector(flowCollector, 6), continuation);
                return objInvoke9 == CoroutineSingletons.COROUTINE_SUSPENDED ? objInvoke9 : Unit.INSTANCE;
        }
    }
}
