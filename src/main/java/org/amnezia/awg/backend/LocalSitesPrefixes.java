package org.amnezia.awg.backend;

import java.util.List;

import org.amnezia.awg.config.InetNetwork;

/** The local-sites prefix lists, IPv4 and IPv6, read from the shipped files. */
public final class LocalSitesPrefixes
{
    public final List<InetNetwork> v4;
    public final List<InetNetwork> v6;

    public LocalSitesPrefixes( final List<InetNetwork> v4, final List<InetNetwork> v6 )
    {
        this.v4 = v4;
        this.v6 = v6;
    }
}
