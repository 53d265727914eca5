/*
 * Checks that SafeFlow delivers its block's values to a collector, including after the block
 * suspends, and that the two-argument form passes on one element of each upstream list.
 */
package kotlinx.coroutines.flow

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class SafeFlowTest {
    @Suppress("UNCHECKED_CAST")
    private fun collected(flow: SafeFlow): List<Any?> = runBlocking {
        val seen = mutableListOf<Any?>()
        (flow as Flow<Any?>).collect(FlowCollector { seen.add(it) })
        seen
    }

    private fun flowOf(vararg values: Any?): SafeFlow {
        // yield after each emit makes the block suspend between values, so the second value
        // arrives only after a resume.
        val block: suspend FlowCollector<Any?>.() -> Unit = { for (value in values) { emit(value); yield() } }
        return SafeFlow(block)
    }

    @Test
    fun blockEmissionsArriveAcrossSuspension() {
        assertEquals(listOf(1, 2), collected(flowOf(1, 2)))
    }

    @Test
    fun upstreamClassIdOneDeliversKnobOneThroughMapCollector() {
        // Index 1 of the one upstream list ["a", "b", "c"] is "b", the only value expected.
        assertEquals(listOf("b"), collected(SafeFlow(flowOf(listOf("a", "b", "c")), 1)))
    }
}
