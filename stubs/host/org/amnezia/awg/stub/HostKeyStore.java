// Stand-in for the Android keystore, which the host (Robolectric) lacks: an in-memory
// "AndroidKeyStore" provider (KeyStore and AES KeyGenerator), installed by the tests and the start.
package org.amnezia.awg.stub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys live in memory for the life of the process. A generated key is stored under the alias of
 * its KeyGenParameterSpec, as the Android keystore does.
 */
public final class HostKeyStore extends Provider
{
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private HostKeyStore()
    {
        super( NAME, "1.0", "In-memory stand-in for the Android keystore" );
        putService( new Service( this, "KeyStore", NAME, Store.class.getName(), null, null )
        {
            @Override
            public Object newInstance( final Object parameter )
            {
                return new Store();
            }
        } );
        putService( new Service( this, "KeyGenerator", "AES", Generator.class.getName(), null, null )
        {
            @Override
            public Object newInstance( final Object parameter )
            {
                return new Generator();
            }
        } );
    }

    /** Replaces any provider of that name, so the one of the current class loader serves. */
    public static synchronized void install()
    {
        Security.removeProvider( NAME );
        Security.addProvider( new HostKeyStore() );
    }

    private static final class Store extends KeyStoreSpi
    {
        @Override public Key engineGetKey( final String alias, final char[] password ) { return KEYS.get( alias ); }
        @Override public Certificate[] engineGetCertificateChain( final String alias ) { return null; }
        @Override public Certificate engineGetCertificate( final String alias ) { return null; }
        /**
         * Android's keystore returns each entry's creation date; this stub keeps none and gives
         * null.
         */
        @Override public Date engineGetCreationDate( final String alias ) { return null; }
        /**
         * Android's keystore can import private keys and trusted certificates; this stub throws in
         * all three setters, so only keys made by its own generator get in.
         */
        @Override public void engineSetKeyEntry( final String alias, final byte[] key, final Certificate[] chain ) throws KeyStoreException
        {
            throw new KeyStoreException( "Only generated secret keys are kept" );
        }
        @Override public void engineSetKeyEntry( final String alias, final Key key, final char[] password, final Certificate[] chain ) throws KeyStoreException
        {
            throw new KeyStoreException( "Only generated secret keys are kept" );
        }
        @Override public void engineSetCertificateEntry( final String alias, final Certificate cert ) throws KeyStoreException
        {
            throw new KeyStoreException( "Only generated secret keys are kept" );
        }
        @Override public void engineDeleteEntry( final String alias ) { KEYS.remove( alias ); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration( KEYS.keySet() ); }
        @Override public boolean engineContainsAlias( final String alias ) { return KEYS.containsKey( alias ); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry( final String alias ) { return KEYS.containsKey( alias ); }
        @Override public boolean engineIsCertificateEntry( final String alias ) { return false; }
        @Override public String engineGetCertificateAlias( final Certificate cert ) { return null; }
        @Override public void engineStore( final OutputStream stream, final char[] password ) { throw new UnsupportedOperationException( "Nothing to store" ); }
        // Like the Android keystore there is no file or password: load(null) is all it takes.
        @Override public void engineLoad( final InputStream stream, final char[] password ) { }
    }

    private static final class Generator extends KeyGeneratorSpi
    {
        private String alias;
        private int keyBits;
        private SecureRandom random;

        /**
         * Reads the spec's alias and key size by name, so a KeyGenParameterSpec from any class
         * loader serves.
         */
        @Override
        protected void engineInit( final AlgorithmParameterSpec params, final SecureRandom random ) throws InvalidAlgorithmParameterException
        {
            try
            {
                // Only the alias and size are read. Purposes, block modes, padding and
                // user-authentication rules in the spec are ignored here, while Android's keystore
                // enforces them when the key is used.
                alias = (String) params.getClass().getMethod( "getKeystoreAlias" ).invoke( params );
                final int size = (Integer) params.getClass().getMethod( "getKeySize" ).invoke( params );
                keyBits = size > 0 ? size : 256;
            }
            catch( final ReflectiveOperationException | NullPointerException error )
            {
                throw new InvalidAlgorithmParameterException( "A KeyGenParameterSpec is required", error );
            }
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit( final SecureRandom random )
        {
            throw new InvalidParameterException( "A KeyGenParameterSpec is required" );
        }

        @Override
        protected void engineInit( final int keySize, final SecureRandom random )
        {
            throw new InvalidParameterException( "A KeyGenParameterSpec is required" );
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            final byte[] bytes = new byte[ keyBits / 8 ];
            random.nextBytes( bytes );
            // A key from Android's keystore keeps its material inside, and getEncoded gives null;
            // this stub hands back a key with its raw bytes.
            final SecretKey key = new SecretKeySpec( bytes, "AES" );
            KEYS.put( alias, key );
            return key;
        }
    }
}
