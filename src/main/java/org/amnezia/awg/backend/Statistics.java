/*
 * Keeps one tunnel's byte counters per peer in the order they were put and sums them on demand;
 * each total walks every entry, so an empty map gives 0.
 */
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;

/** Byte counters of one tunnel, per peer, keyed by the peer's public key. */
public final class Statistics
{
    /**
     * Nothing in this class adds entries; callers fill it, one PeerStats per public key.
     */
    public final Map<String, PeerStats> stats = new LinkedHashMap<>();

    public long totalRx()
    {
        long total = 0;
        for( final PeerStats peer : stats.values() ) total += peer.rxBytes;
        return total;
    }

    public long totalTx()
    {
        long total = 0;
        for( final PeerStats peer : stats.values() ) total += peer.txBytes;
        return total;
    }

    public static final class PeerStats
    {
        public final long rxBytes;
        public final long txBytes;

        public PeerStats( final long rxBytes, final long txBytes )
        {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }
    }
}
