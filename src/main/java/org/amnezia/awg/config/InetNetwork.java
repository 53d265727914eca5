package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** An address with a prefix length, such as 10.0.0.0/8 or fd00::/64. */
public final class InetNetwork
{
    public final InetAddress address;
    public final int mask;

    private InetNetwork( final InetAddress address, final int mask )
    {
        this.address = address;
        this.mask = mask;
    }

    /**
     * Reads "address" or "address/mask". Without a mask the network is the single address (/32 or
     * /128). Only numeric addresses are read, so a name never starts a DNS lookup.
     */
    public static InetNetwork parse( final String text ) throws ParseException
    {
        final int slash = text.indexOf( '/' );
        final String addressText = slash < 0 ? text : text.substring( 0, slash );
        final InetAddress address = addressText.indexOf( ':' ) >= 0 ? parseV6( addressText ) : parseV4( addressText );
        final int maxMask = address.getAddress().length * 8;
        int mask = maxMask;
        if( slash >= 0 )
        {
            try
            {
                mask = Integer.parseInt( text.substring( slash + 1 ) );
            }
            catch( final NumberFormatException e )
            {
                throw new ParseException( "Bad network mask: " + text );
            }
            if( mask < 0 || mask > maxMask ) throw new ParseException( "Bad network mask: " + text );
        }
        return new InetNetwork( address, mask );
    }

    private static InetAddress parseV4( final String text ) throws ParseException
    {
        final String[] parts = text.split( "\\.", -1 );
        if( parts.length != 4 ) throw new ParseException( "Bad IPv4 address: " + text );
        final byte[] bytes = new byte[ 4 ];
        for( int i = 0; i < 4; i++ )
        {
            if( !parts[ i ].matches( "[0-9]{1,3}" ) || Integer.parseInt( parts[ i ] ) > 255 )
            {
                throw new ParseException( "Bad IPv4 address: " + text );
            }
            bytes[ i ] = (byte) Integer.parseInt( parts[ i ] );
        }
        try
        {
            return InetAddress.getByAddress( bytes );
        }
        catch( final UnknownHostException e )
        {
            throw new ParseException( "Bad IPv4 address: " + text );
        }
    }

    private static InetAddress parseV6( final String text ) throws ParseException
    {
        // Text that starts with a hex digit or a colon and holds a colon is read by getByName as a
        // literal or refused, never looked up.
        if( !text.matches( "[0-9A-Fa-f:][0-9A-Fa-f:.]*" ) ) throw new ParseException( "Bad IPv6 address: " + text );
        try
        {
            return InetAddress.getByName( text );
        }
        catch( final UnknownHostException e )
        {
            throw new ParseException( "Bad IPv6 address: " + text );
        }
    }

    @Override
    public boolean equals( final Object other )
    {
        return other instanceof InetNetwork
            && address.equals( ( (InetNetwork) other ).address )
            && mask == ( (InetNetwork) other ).mask;
    }

    @Override
    public int hashCode()
    {
        return address.hashCode() * 31 + mask;
    }

    @Override
    public String toString()
    {
        return address.getHostAddress() + "/" + mask;
    }
}
