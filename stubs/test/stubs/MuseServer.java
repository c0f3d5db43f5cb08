// Stand-in for the Muse server (the platform's own server, not here), on loopback at the port of
// the ServerUrl setting: GET /menubar answers a page with a link for each muse:// action, and
// POST /friends keeps what it received and answers 200.
package stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MuseServer
{
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MuseServer(Context context) throws Exception
    {
        String url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.fensaria.muse.ServerUrl");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(url).getPort()), 0);
        server.createContext("/menubar", exchange -> answer(exchange, 200, "<a href='muse://award'>Award</a> "
                + "<a href='muse://callback?name=shop&param=gems'>Shop</a> <a href='muse://updateSessionKey'>Refresh</a> <a href='muse://logout'>Logout</a>"));
        server.createContext("/friends", exchange ->
        {
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            answer(exchange, 200, "");
        });
        server.start();
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public void stop()
    {
        server.stop(0);
    }
}
