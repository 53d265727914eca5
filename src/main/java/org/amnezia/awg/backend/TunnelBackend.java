package org.amnezia.awg.backend;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.faster.vpn1.R;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.ParseException;

/**
 * Takes tunnels up and down on the tunnel device and reads their byte counters. On UP the routes
 * come from LocalSitesRoutePolicy; with the bypass on, the local-sites prefixes and the
 * DIRECT_APPLICATIONS stay outside the tunnel.
 */
public final class TunnelBackend
{
    private final Context context;
    private final TunnelDevice device;

    public TunnelBackend( final Context context, final TunnelDevice device )
    {
        this.context = context;
        this.device = device;
    }

    /** Returns the state the tunnel is in afterwards. An UP on a running tunnel applies the config again. */
    public Tunnel.State setState( final Tunnel tunnel, final Tunnel.State state, final Config config )
        throws IOException, ParseException
    {
        Tunnel.State target = state;
        if( target == Tunnel.State.TOGGLE ) target = device.isUp( tunnel.getName() ) ? Tunnel.State.DOWN : Tunnel.State.UP;
        if( target == Tunnel.State.DOWN )
        {
            device.down( tunnel.getName() );
            return Tunnel.State.DOWN;
        }
        final boolean enabled = LocalSitesRoutePolicy.isEnabled( context );
        final LocalSitesPrefixes prefixes = localSitesPrefixes();
        final List<String> bypassed = enabled ? LocalSitesRoutePolicy.DIRECT_APPLICATIONS : Collections.<String>emptyList();
        device.up( tunnel.getName(), config, LocalSitesRoutePolicy.buildPlan( config, enabled, prefixes.v4, prefixes.v6 ), bypassed );
        return Tunnel.State.UP;
    }

    /** A tunnel that is down has no peers on the device, so its statistics are empty. */
    public Statistics getStatistics( final Tunnel tunnel )
    {
        return device.statistics( tunnel.getName() );
    }

    /** The shipped prefix lists, read on the first UP and kept for the life of the process. */
    private LocalSitesPrefixes localSitesPrefixes() throws IOException, ParseException
    {
        synchronized( LocalSitesRoutePolicy.PREFIX_LOCK )
        {
            if( LocalSitesRoutePolicy.cachedPrefixes == null )
            {
                LocalSitesRoutePolicy.cachedPrefixes = new LocalSitesPrefixes(
                    LocalSitesRoutePolicy.readNetworks( context.getResources().openRawResource( R.raw.local_sites_v4 ) ),
                    LocalSitesRoutePolicy.readNetworks( context.getResources().openRawResource( R.raw.local_sites_v6 ) )
                );
            }
            return LocalSitesRoutePolicy.cachedPrefixes;
        }
    }
}
