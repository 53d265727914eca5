package org.amnezia.awg.util;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * The collector of a user knob's mapped flow. Each value the upstream emits is the list of all
 * knob values; the one at index {@code selector} is the knob's own and goes on downstream.
 */
public final class UserKnobCollector implements FlowCollector {
    private final FlowCollector downstream;
    private final int selector;

    public UserKnobCollector(FlowCollector downstream, int selector) {
        this.downstream = downstream;
        this.selector = selector;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return this.downstream.emit(((List) value).get(this.selector), continuation);
    }
}
