/*
 * Controls and computes the local-site tunnel bypass, which is available only from Android 13 and
 * is turned on by a stored boolean flag. readNetworks parses prefix lists from a text stream.
 * buildPlan combines those prefixes with the peers' allowed IPs into included and excluded lists
 * and only reads the config. cachedPrefixes and PREFIX_LOCK are static state shared by all
 * callers.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.config.ParseException;
import org.amnezia.awg.config.Peer;

/** Builds WireGuard allowed-IP lists for the local-site bypass without mutating user configs. */
public abstract class LocalSitesRoutePolicy
{
    public static final String PREFERENCES_NAME = "faster_activation";
    public static final String PREFERENCE_ENABLED = "local_sites_bypass";
    /**
     * A fixed, read-only list of app package names.
     */
    public static final List<String> DIRECT_APPLICATIONS = Collections.unmodifiableList( Arrays.asList(
        "com.vkontakte.android",
        "com.vk.im",
        "com.vk.vkvideo",
        "com.vk.love"
    ) );

    /**
     * Declared volatile, so an assigned reference is visible to other threads without locking.
     */
    public static volatile LocalSitesPrefixes cachedPrefixes;
    public static final Object PREFIX_LOCK = new Object();

    public static boolean isSupported()
    {
        // API 33 and above, and below it isEnabled is false whatever the stored flag says.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isEnabled( final Context context )
    {
        return isSupported()
            && context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE ).getBoolean( PREFERENCE_ENABLED, false );
    }

    public static RoutePlan buildPlan(
        final Config config,
        final boolean localSitesEnabled,
        final List<InetNetwork> v4Prefixes,
        final List<InetNetwork> v6Prefixes
    )
    {
        final ArrayList<InetNetwork> visibleIncluded = new ArrayList<>();
        boolean hasIpv4Default = false;
        boolean hasIpv6Default = false;

        for( final Peer peer : config.peers )
        {
            for( final InetNetwork allowedIp : peer.allowedIps )
            {
                visibleIncluded.add( allowedIp );
                if( allowedIp.mask != 0 ) continue;
                // Any address that is not 4 bytes long is treated as IPv6.
                if( allowedIp.address.getAddress().length == 4 ) hasIpv4Default = true;
                else hasIpv6Default = true;
            }
        }

        final ArrayList<InetNetwork> excluded = new ArrayList<>();
        if( localSitesEnabled )
        {
            if( hasIpv4Default ) excluded.addAll( v4Prefixes );
            if( hasIpv6Default ) excluded.addAll( v6Prefixes );
        }
        // sawDefaultRoute reflects the config alone, so it can be true while excluded is empty
        // because the feature is disabled.
        return new RoutePlan( visibleIncluded, excluded, hasIpv4Default || hasIpv6Default );
    }

    /**
     * Skips blank lines and lines starting with #, and drops duplicates while keeping the order
     * they were first seen. A malformed line throws ParseException and abandons the read, and the
     * stream is closed either way.
     */
    public static List<InetNetwork> readNetworks( final InputStream input ) throws IOException, ParseException
    {
        final LinkedHashSet<InetNetwork> unique = new LinkedHashSet<>();
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( input, StandardCharsets.US_ASCII ) ) )
        {
            String line;
            while( ( line = reader.readLine() ) != null )
            {
                final String trimmed = line.trim();
                if( trimmed.isEmpty() || trimmed.startsWith( "#" ) ) continue;
                unique.add( InetNetwork.parse( trimmed ) );
            }
        }
        return Collections.unmodifiableList( new ArrayList<>( unique ) );
    }

    public static final class RoutePlan
    {
        public final List<InetNetwork> included;
        public final List<InetNetwork> excluded;
        public final boolean sawDefaultRoute;

        public RoutePlan(
            final ArrayList<InetNetwork> included,
            final List<InetNetwork> excluded,
            final boolean sawDefaultRoute
        )
        {
            // Copies the lists, so later changes to the caller's lists do not reach the plan, and
            // exposes them read-only.
            this.included = Collections.unmodifiableList( new ArrayList<>( included ) );
            this.excluded = Collections.unmodifiableList( new ArrayList<>( excluded ) );
            this.sawDefaultRoute = sawDefaultRoute;
        }
    }

}
