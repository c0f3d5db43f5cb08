// Stand-in for Facebook's Graph API servers (a sign-in service, not here): HTTPS on loopback,
// GET /v2.2/me and /v2.2/me/friends for the tokens that a run registers, and a Graph error
// (OAuthException, code 190) for any other token.
package stubs;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GraphServer
{
    static final Map<String, String[]> users = new ConcurrentHashMap<>();
    static HttpsServer server;

    /** ids[0] is the token's user, the rest are its friends. */
    public static void register(String token, String... ids)
    {
        users.put(token, ids);
    }

    /** Starts the server once, with a certificate that keytool makes, and points the SDK at it. */
    public static synchronized void start() throws Exception
    {
        if(server != null)
            return;
        char[] password = "stand-in".toCharArray();
        File store = File.createTempFile("graph", ".p12");
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=graph",
                "-ext", "SAN=dns:graph.facebook.test", "-keystore", store.getPath(), "-storepass", "stand-in").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance(store, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GraphServer::answer);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Android's own https connection, as on a device: the JDK's refuses the SDK's GET.
        URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null);
        Settings.setFacebookDomain("facebook.test:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        String query = String.valueOf(exchange.getRequestURI().getQuery()), path = exchange.getRequestURI().getPath();
        String[] ids = users.get(query.replaceAll(".*access_token=([^&]*).*", "$1"));
        if(ids != null && path.equals("/v2.2/me"))
            MuseServer.answer(exchange, 200, "{\"id\":\"" + ids[0] + "\"}");
        else if(ids != null && path.equals("/v2.2/me/friends"))
            MuseServer.answer(exchange, 200, Arrays.stream(ids).skip(1).map(id -> "{\"id\":\"" + id + "\"}")
                    .collect(Collectors.joining(",", "{\"data\":[", "]}")));
        else
            MuseServer.answer(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
    }
}
