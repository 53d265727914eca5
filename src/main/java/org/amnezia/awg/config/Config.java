package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A tunnel config in the [Interface]/[Peer] text form. Every "Key = Value" line is kept as read so
 * the text can be written back; the peers' PublicKey and AllowedIPs are also parsed.
 */
public final class Config
{
    public final List<String> interfaceLines = new ArrayList<>();
    public final List<Peer> peers = new ArrayList<>();

    /**
     * Blank lines and "#" comments are skipped. A line outside a section, a line without "=", an
     * unknown section or a bad AllowedIPs network throws.
     */
    public static Config parse( final InputStream input ) throws IOException, ParseException
    {
        final Config config = new Config();
        List<String> section = null;
        Peer peer = null;
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( input, StandardCharsets.UTF_8 ) ) )
        {
            String line;
            int number = 0;
            while( ( line = reader.readLine() ) != null )
            {
                number++;
                final int hash = line.indexOf( '#' );
                final String trimmed = ( hash < 0 ? line : line.substring( 0, hash ) ).trim();
                if( trimmed.isEmpty() ) continue;
                if( trimmed.equalsIgnoreCase( "[Interface]" ) )
                {
                    section = config.interfaceLines;
                    peer = null;
                    continue;
                }
                if( trimmed.equalsIgnoreCase( "[Peer]" ) )
                {
                    peer = new Peer();
                    config.peers.add( peer );
                    section = peer.lines;
                    continue;
                }
                final int equals = trimmed.indexOf( '=' );
                if( section == null || equals <= 0 ) throw new ParseException( "Line " + number + ": " + trimmed );
                final String key = trimmed.substring( 0, equals ).trim();
                final String value = trimmed.substring( equals + 1 ).trim();
                section.add( key + " = " + value );
                if( peer == null ) continue;
                if( key.equalsIgnoreCase( "PublicKey" ) ) peer.publicKey = value;
                if( key.equalsIgnoreCase( "AllowedIPs" ) )
                {
                    for( final String network : value.split( "," ) )
                    {
                        if( !network.trim().isEmpty() ) peer.allowedIps.add( InetNetwork.parse( network.trim() ) );
                    }
                }
            }
        }
        return config;
    }

    /** The config as text that parse reads back to the same config. */
    public String toText()
    {
        final StringBuilder text = new StringBuilder( "[Interface]\n" );
        for( final String line : interfaceLines ) text.append( line ).append( '\n' );
        for( final Peer peer : peers )
        {
            text.append( "\n[Peer]\n" );
            for( final String line : peer.lines ) text.append( line ).append( '\n' );
        }
        return text.toString();
    }
}
