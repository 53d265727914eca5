package org.amnezia.awg.config;

/** A config text or network that could not be read; the message names the bad text. */
public class ParseException extends Exception
{
    public ParseException( final String message )
    {
        super( message );
    }
}
