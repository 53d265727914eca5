// Stand-in for the tunnel device: the OS VPN interface and the native tunnel library. It keeps
// what the backend hands it and each tunnel's up/down state; no packet moves.
package org.amnezia.awg.backend;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Peer;

public final class TunnelDevice
{
    /** With no real traffic, each peer's counters grow at these rates while the tunnel is up. */
    static final long RX_BYTES_PER_SECOND = 1_250_000;
    static final long TX_BYTES_PER_SECOND = 250_000;

    /** One interface that is up: what it was given and when it came up. */
    public static final class Interface
    {
        public final Config config;
        public final LocalSitesRoutePolicy.RoutePlan plan;
        public final List<String> bypassedApplications;
        final long upAtMs;

        Interface( final Config config, final LocalSitesRoutePolicy.RoutePlan plan, final List<String> bypassedApplications )
        {
            this.config = config;
            this.plan = plan;
            this.bypassedApplications = bypassedApplications;
            this.upAtMs = SystemClock.elapsedRealtime();
        }
    }

    private final Map<String, Interface> interfaces = new HashMap<>();

    /** Brings the named interface up, replacing one already up under that name; its counters restart. */
    public synchronized void up( final String name, final Config config, final LocalSitesRoutePolicy.RoutePlan plan, final List<String> bypassedApplications )
    {
        interfaces.put( name, new Interface( config, plan, bypassedApplications ) );
    }

    public synchronized void down( final String name )
    {
        interfaces.remove( name );
    }

    public synchronized boolean isUp( final String name )
    {
        return interfaces.containsKey( name );
    }

    /** The interface that is up under the name, or null. */
    public synchronized Interface get( final String name )
    {
        return interfaces.get( name );
    }

    public synchronized Statistics statistics( final String name )
    {
        final Statistics statistics = new Statistics();
        final Interface up = interfaces.get( name );
        if( up == null ) return statistics;
        final long elapsedMs = SystemClock.elapsedRealtime() - up.upAtMs;
        for( final Peer peer : up.config.peers )
        {
            statistics.stats.put( peer.publicKey, new Statistics.PeerStats(
                elapsedMs * RX_BYTES_PER_SECOND / 1000, elapsedMs * TX_BYTES_PER_SECOND / 1000 ) );
        }
        return statistics;
    }
}
