/*
 * Stores string values in app-private shared preferences, encrypted with AES-GCM under one
 * Keystore key that secretKey creates on first use. put encrypts with a cipher that chooses its
 * own IV, puts that IV in front of the ciphertext and Base64-encodes the result. get reverses this
 * by splitting off the first 12 bytes as the IV. Any failure while reading yields null, while
 * failures while writing propagate unchecked.
 */
package org.amnezia.awg.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.amnezia.awg.activity.FasterActivity;

/**
 * Small encrypted preference store.
 *
 * <p>Values are encrypted with an AES-GCM key kept in the Android Keystore; the stored form is the
 * IV followed by the ciphertext, Base64-encoded.</p>
 */
public final class SecurePreferenceStore
{
    /**
     * Alias of the Keystore entry; changing it leaves old values unreadable, because get then
     * decrypts with a newly generated key, fails tag verification and returns null.
     */
    private static final String KEY_ALIAS = "black_vpn_payment_claim_v1";
    /**
     * The tag length passed to GCMParameterSpec when decrypting; it must match the tag length used
     * when encrypting, or verification fails.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * get assumes every stored value starts with an IV of this length, which is the length the
     * Keystore's GCM cipher generates.
     */
    private static final int IV_BYTES = 12;
    /**
     * Maps each caller key to a Base64 string holding the IV followed by the ciphertext.
     */
    public final SharedPreferences preferences;

    public SecurePreferenceStore( final FasterActivity context )
    {
        preferences = context.getSharedPreferences( "black_vpn_payment_secure", Context.MODE_PRIVATE );
    }

    /**
     * Returns null when the key is absent or the payload is too short, and also when decoding, key
     * lookup or tag verification fails, so a damaged value reads as missing.
     */
    public String get( final String key )
    {
        final String encoded = preferences.getString( key, null );
        if( encoded == null ) return null;
        try
        {
            final byte[] bytes = Base64.decode( encoded, Base64.NO_WRAP );
            // With 12 bytes or fewer, nothing follows the IV, so there is no ciphertext to
            // decrypt.
            if( bytes.length <= IV_BYTES ) return null;
            final Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                new GCMParameterSpec( GCM_TAG_BITS, Arrays.copyOfRange( bytes, 0, IV_BYTES ) )
            );
            return new String( cipher.doFinal( Arrays.copyOfRange( bytes, IV_BYTES, bytes.length ) ), StandardCharsets.UTF_8 );
        }
        catch( final Throwable ignored )
        {
            return null;
        }
    }

    /**
     * No IV is passed to init, so the cipher generates a fresh random one on each call and getIV
     * reads it back. apply writes to disk asynchronously, and a null value fails inside the try.
     */
    public void put( final String key, final String value )
    {
        try
        {
            final Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, secretKey() );
            final byte[] encrypted = cipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );
            final byte[] combined = new byte[ cipher.getIV().length + encrypted.length ];
            System.arraycopy( cipher.getIV(), 0, combined, 0, cipher.getIV().length );
            System.arraycopy( encrypted, 0, combined, cipher.getIV().length, encrypted.length );
            preferences.edit()
                .putString( key, Base64.encodeToString( combined, Base64.NO_WRAP ) )
                .apply();
        }
        catch( final Throwable error )
        {
            // Rethrows the original exception, checked ones included, without wrapping it.
            throw sneakyThrow( error );
        }
    }

    /**
     * Returns the key stored under the alias. If no secret key is stored there, it generates an
     * AES key inside the Keystore, restricted to GCM without padding, which is why put lets the
     * cipher choose the IV.
     */
    public static SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, CertificateException
    {
        final KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
        // The AndroidKeyStore must be loaded before it can be queried, and a null parameter is the
        // form it takes.
        keyStore.load( null );
        final Key stored = keyStore.getKey( KEY_ALIAS, null );
        final SecretKey existing = stored instanceof SecretKey
            ? (SecretKey) stored
            : null;
        if( existing != null ) return existing;

        final KeyGenerator generator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore" );
        generator.init(
            new KeyGenParameterSpec.Builder( KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT )
                .setBlockModes( KeyProperties.BLOCK_MODE_GCM )
                .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_NONE )
                .build()
        );
        return generator.generateKey();
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
