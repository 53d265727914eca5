// Stand-in for the app's API server (licence, billing, device links) on 127.0.0.1 over HTTPS, with
// the placeholder certificate the app pins (src/main/res/raw/api_pinned_cert.pem) and its key.
package org.amnezia.awg.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.amnezia.awg.activation.PinnedApiTransportKt;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence part refuses every code. Orders stay "pending" until a test's own markPaid call;
 * then claim and recover answer "ready" with a VPN profile made for that order and a device token,
 * for which link codes are given. GET on an API path is the health probe.
 */
public final class ApiServer
{
    /** DER, Base64: the same certificate as src/main/res/raw/api_pinned_cert.pem. */
    private static final String CERTIFICATE =
        "MIIBsjCCAVigAwIBAgIUKMpiplsfCusmSBz/D9UvwL+fVTswCgYIKoZIzj0EAwIwITEfMB0GA1UEAwwWRmFzdGVyIEFQSSBw"
            + "bGFjZWhvbGRlcjAgFw0yNjEyMTcxNzUzMTlaGA8yMTI2MTEyMzE3NTMxOVowITEfMB0GA1UEAwwWRmFzdGVyIEFQSSBwbGFj"
            + "ZWhvbGRlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABOE6YVV4jj5lJdv9CSEYeCmDMJ7HsBuGT/d3wpT0zxtL2Zgx7exA"
            + "B0DASZ31bX5lrBp7o5RXxbpj7WZVRJcPNYKjbDBqMB0GA1UdDgQWBBRLlt+mKqLsom/mif+PuNvTOqEn8zAfBgNVHSMEGDAW"
            + "gBRLlt+mKqLsom/mif+PuNvTOqEn8zAaBgNVHREEEzARhwR/AAABgglsb2NhbGhvc3QwDAYDVR0TAQH/BAIwADAKBggqhkjO"
            + "PQQDAgNIADBFAiBXet7xiW3DqDF9YhFzq6lvinY0Y01GbUI/Pl8IKrH/SQIhAK4t27xhho4pgDHEbdi0eclfQfMSWKBg36VZ"
            + "WKLZZvNN";
    /** PKCS#8, Base64: the certificate's EC P-256 key, a placeholder that guards nothing. */
    private static final String PRIVATE_KEY =
        "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgnXSOh/1nFlRzwmM3tHFFE8RbUmBnyMA3z4ns8YF0gNWhRANC"
            + "AAThOmFVeI4+ZSXb/QkhGHgpgzCex7Abhk/3d8KU9M8bS9mYMe3sQAdAwEmd9W1+Zawae6OUV8W6Y+1mVUSXDzWC";
    private static final String[] API_PATHS = {
        "/v1/activate", "/v1/orders/create", "/v1/orders/claim", "/v1/orders/recover", "/v1/link-codes/create"
    };
    private static final String LINK_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ExecutorService executor;
    private final String peerPublicKey = randomBase64( 32, false );
    /** By order id, in creation order. */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** Device token to the device id it was issued for. */
    private final Map<String, String> deviceTokens = new LinkedHashMap<>();

    private static final class Order
    {
        String id;
        String claimToken;
        String email;
        String requestId;
        String privateKey;
        String address;
        Instant paidAt;
        /** Device id to the token issued with this order's profile. */
        final Map<String, String> tokens = new LinkedHashMap<>();
    }

    private ApiServer() throws IOException
    {
        server = HttpsServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), 0 ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( sslContext() ) );
        server.createContext( "/", this::handle );
        executor = Executors.newCachedThreadPool( runnable ->
        {
            final Thread thread = new Thread( runnable, "ApiServer" );
            thread.setDaemon( true );
            return thread;
        } );
        server.setExecutor( executor );
    }

    /**
     * Starts on a free port and points the app's routes here through the faster.api.routes
     * system property.
     */
    public static ApiServer start() throws IOException
    {
        final ApiServer api = new ApiServer();
        api.server.start();
        System.setProperty( PinnedApiTransportKt.API_ROUTES_PROPERTY, api.routes() );
        return api;
    }

    public void stop()
    {
        System.clearProperty( PinnedApiTransportKt.API_ROUTES_PROPERTY );
        server.stop( 0 );
        executor.shutdownNow();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /**
     * Every origin of the app to this server. The sslip.io names go to "localhost", so the app
     * still tells them from the probed hosts.
     */
    private String routes()
    {
        final int port = port();
        return "203.0.113.10:443=127.0.0.1:" + port
            + ",203-0-113-10.sslip.io:443=localhost:" + port
            + ",api.payments.example:443=127.0.0.1:" + port
            + ",203.0.113.10:8443=127.0.0.1:" + port
            + ",203-0-113-10.sslip.io:8443=localhost:" + port;
    }

    /** Marks the order paid now; false for an unknown order id. */
    public synchronized boolean markPaid( final String orderId )
    {
        final Order order = orders.get( orderId );
        if( order == null ) return false;
        if( order.paidAt == null ) order.paidAt = Instant.now().truncatedTo( ChronoUnit.SECONDS );
        return true;
    }

    /** TLS with the placeholder certificate and its key; tests may serve with it too. */
    public static SSLContext sslContext()
    {
        try
        {
            final Certificate certificate = CertificateFactory.getInstance( "X.509" )
                .generateCertificate( new ByteArrayInputStream( Base64.getDecoder().decode( CERTIFICATE ) ) );
            final PrivateKey key = KeyFactory.getInstance( "EC" )
                .generatePrivate( new PKCS8EncodedKeySpec( Base64.getDecoder().decode( PRIVATE_KEY ) ) );
            final char[] password = "placeholder".toCharArray();
            final KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            keyStore.load( null, null );
            keyStore.setKeyEntry( "api", key, password, new Certificate[] { certificate } );
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            keyManagers.init( keyStore, password );
            final SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( keyManagers.getKeyManagers(), null, null );
            return context;
        }
        catch( final GeneralSecurityException | IOException error )
        {
            throw new IllegalStateException( "Placeholder certificate unusable", error );
        }
    }

    private void handle( final HttpExchange exchange ) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        JSONObject response;
        int status;
        try
        {
            if( !isApiPath( path ) )
            {
                status = 404;
                response = error( "Unknown path " + path );
            }
            else if( "GET".equals( exchange.getRequestMethod() ) )
            {
                status = 200;
                response = new JSONObject().put( "ok", true );
            }
            else if( !"POST".equals( exchange.getRequestMethod() ) )
            {
                status = 405;
                response = error( "Method not allowed" );
            }
            else
            {
                final JSONObject request = new JSONObject( new String( readAll( exchange.getRequestBody() ), StandardCharsets.UTF_8 ) );
                final Object[] reply = answer( path, request, exchange.getRequestHeaders().getFirst( "Authorization" ) );
                status = (Integer) reply[ 0 ];
                response = (JSONObject) reply[ 1 ];
            }
        }
        catch( final JSONException invalid )
        {
            status = 400;
            response = new JSONObject();
            try
            {
                response.put( "ok", false ).put( "error", "Body is not a JSON object" );
            }
            catch( final JSONException ignored )
            {
                // put with these values cannot fail.
            }
        }
        final byte[] body = response.toString().getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );
        exchange.sendResponseHeaders( status, body.length );
        try( OutputStream output = exchange.getResponseBody() )
        {
            output.write( body );
        }
    }

    /** Returns { status, body }. */
    private synchronized Object[] answer( final String path, final JSONObject request, final String authorization ) throws JSONException
    {
        final String deviceId = request.optString( "device_id" ).trim();
        switch( path )
        {
            case "/v1/activate":
            {
                final String code = request.optString( "code" ).trim();
                if( code.isEmpty() || deviceId.isEmpty() ) return reply( 400, error( "code and device_id are required" ) );
                // This stand-in has issued no access codes, so every code is unknown to it.
                return reply( 404, error( "Access code " + code + " not found" ) );
            }
            case "/v1/orders/create":
            {
                final String email = request.optString( "email" ).trim().toLowerCase( Locale.ROOT );
                final String requestId = request.optString( "request_id" ).trim();
                if( !email.matches( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" ) ) return reply( 422, error( "A valid email is required" ) );
                if( deviceId.isEmpty() || requestId.isEmpty() ) return reply( 400, error( "device_id and request_id are required" ) );
                Order order = null;
                for( final Order existing : orders.values() )
                {
                    if( existing.requestId.equals( requestId ) && existing.email.equals( email ) ) order = existing;
                }
                if( order == null )
                {
                    order = new Order();
                    order.id = "ord_" + randomHex( 8 );
                    order.claimToken = randomHex( 16 );
                    order.email = email;
                    order.requestId = requestId;
                    order.privateKey = randomBase64( 32, false );
                    final int number = orders.size();
                    order.address = "10.66." + ( number / 250 ) + "." + ( number % 250 + 2 ) + "/32";
                    orders.put( order.id, order );
                }
                return reply( 200, new JSONObject()
                    .put( "ok", true )
                    .put( "order_id", order.id )
                    .put( "claim_token", order.claimToken )
                    .put( "payment_url", "https://127.0.0.1:" + port() + "/pay/" + order.id ) );
            }
            case "/v1/orders/claim":
            {
                final String orderId = request.optString( "order_id" ).trim();
                final String claimToken = request.optString( "claim_token" ).trim();
                if( orderId.isEmpty() || claimToken.isEmpty() || deviceId.isEmpty() )
                {
                    return reply( 400, error( "order_id, claim_token and device_id are required" ) );
                }
                final Order order = orders.get( orderId );
                if( order == null ) return reply( 404, error( "Order " + orderId + " not found" ) );
                if( !order.claimToken.equals( claimToken ) ) return reply( 403, error( "Claim token does not match the order" ) );
                return reply( 200, orderStatus( order, deviceId ) );
            }
            case "/v1/orders/recover":
            {
                final String email = request.optString( "email" ).trim().toLowerCase( Locale.ROOT );
                if( email.isEmpty() || deviceId.isEmpty() ) return reply( 400, error( "email and device_id are required" ) );
                final Order order = latestOrder( email );
                if( order == null ) return reply( 404, error( "No order for " + email ) );
                return reply( 200, orderStatus( order, deviceId ) );
            }
            default: // "/v1/link-codes/create"
            {
                final String token = authorization != null && authorization.startsWith( "Bearer " )
                    ? authorization.substring( "Bearer ".length() ).trim()
                    : "";
                if( deviceId.isEmpty() || !deviceId.equals( deviceTokens.get( token ) ) )
                {
                    return reply( 401, error( "Device session is not valid" ) );
                }
                final StringBuilder code = new StringBuilder();
                for( int index = 0; index < 9; index++ )
                {
                    code.append( index == 4 ? '-' : LINK_ALPHABET.charAt( random.nextInt( LINK_ALPHABET.length() ) ) );
                }
                return reply( 200, new JSONObject()
                    .put( "ok", true )
                    .put( "link_code", code.toString() )
                    .put( "expires_at", Instant.now().plus( 10, ChronoUnit.MINUTES ).truncatedTo( ChronoUnit.SECONDS ).toString() ) );
            }
        }
    }

    /** A paid order, when the e-mail has one, else the latest. */
    private Order latestOrder( final String email )
    {
        final String wanted = email.trim().toLowerCase( Locale.ROOT );
        final List<Order> matching = new ArrayList<>();
        for( final Order order : orders.values() )
        {
            if( order.email.equals( wanted ) ) matching.add( order );
        }
        Order latest = matching.isEmpty() ? null : matching.get( matching.size() - 1 );
        for( final Order order : matching )
        {
            if( order.paidAt != null ) latest = order;
        }
        return latest;
    }

    /** "pending" until paid; then "ready" with the order's profile and the device's token. */
    private JSONObject orderStatus( final Order order, final String deviceId ) throws JSONException
    {
        final JSONObject status = new JSONObject().put( "ok", true ).put( "order_id", order.id );
        if( order.paidAt == null ) return status.put( "status", "pending" );
        String token = order.tokens.get( deviceId );
        if( token == null )
        {
            token = randomBase64( 32, true );
            order.tokens.put( deviceId, token );
            deviceTokens.put( token, deviceId );
        }
        final String config = "[Interface]\n"
            + "PrivateKey = " + order.privateKey + "\n"
            + "Address = " + order.address + "\n"
            + "DNS = 10.66.0.1\n"
            + "\n"
            + "[Peer]\n"
            + "PublicKey = " + peerPublicKey + "\n"
            + "AllowedIPs = 0.0.0.0/0\n"
            + "Endpoint = 127.0.0.1:51820\n";
        return status
            .put( "status", "ready" )
            .put( "profile_name", "FASTER-" + order.id.substring( 4, 10 ).toUpperCase( Locale.ROOT ) )
            .put( "config", config )
            .put( "expires_at", order.paidAt.plus( 30, ChronoUnit.DAYS ).toString() )
            .put( "device_token", token );
    }

    private static boolean isApiPath( final String path )
    {
        for( final String apiPath : API_PATHS )
        {
            if( apiPath.equals( path ) ) return true;
        }
        return false;
    }

    private static Object[] reply( final int status, final JSONObject body )
    {
        return new Object[] { status, body };
    }

    private static JSONObject error( final String message ) throws JSONException
    {
        return new JSONObject().put( "ok", false ).put( "error", message );
    }

    private String randomHex( final int bytes )
    {
        final StringBuilder hex = new StringBuilder();
        for( int index = 0; index < bytes; index++ ) hex.append( String.format( "%02x", random.nextInt( 256 ) ) );
        return hex.toString();
    }

    private String randomBase64( final int bytes, final boolean urlSafe )
    {
        final byte[] value = new byte[ bytes ];
        random.nextBytes( value );
        return urlSafe
            ? Base64.getUrlEncoder().withoutPadding().encodeToString( value )
            : Base64.getEncoder().encodeToString( value );
    }

    private static byte[] readAll( final InputStream input ) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[ 4096 ];
        for( int read; ( read = input.read( buffer ) ) > 0; ) bytes.write( buffer, 0, read );
        return bytes.toByteArray();
    }
}
