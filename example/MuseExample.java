/*
 * Walks one scripted session through Muse from Unity's side under Robolectric. It covers a
 * cancelled login and then a cached-token Facebook login, the menubar's listeners and links, a
 * network error, a friend import before and after the Muse server stops, a logout, and two push-id
 * requests. Each UnityHelper call names a reply type and an id. MuseRun.await blocks until
 * UnityNative holds a reply of that type, so each await follows the call it matches.
 */
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.facebook.Session;
import com.fensaria.muse.internal.MuseRun;
import com.fensaria.muse.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.GraphServer;
import stubs.MuseServer;
import stubs.PushService;
import stubs.UnityNative;

/** Unity's part of the start: mvn -B test -Dtest=MuseExample */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityNative.class)
public class MuseExample
{
    /**
     * Reply types that the UnityHelper calls take as their first argument; await picks replies out
     * by these numbers.
     */
    static final int LOGIN = 1, LOGOUT = 2, AWARD = 3, LOGGED_OUT = 4, CALLBACK = 5, NETWORK_ERROR = 6, PUSH_ID = 7;

    @Test
    public void run() throws Exception
    {
        MuseServer server = new MuseServer(MuseRun.start());
        UnityHelper.doLogin(LOGIN, 1);
        // Backing out of the login UI makes the first await(LOGIN) collect the error reply for id
        // 1.
        MuseRun.cancelLogin();
        MuseRun.await(LOGIN);
        GraphServer.register("token-ann", "100", "200", "300");
        MuseRun.cacheToken("token-ann");
        // With the registered token now cached, this login succeeds without any login UI.
        UnityHelper.doLogin(LOGIN, 2);
        MuseRun.await(LOGIN);

        UnityHelper.setOnGetAwardListener(AWARD, 3);
        UnityHelper.setOnLogoutListener(LOGGED_OUT, 4);
        UnityHelper.setOnCallbackListener(CALLBACK, 5);
        UnityHelper.setOnNetworkErrorListener(NETWORK_ERROR, 6);
        UnityHelper.setSessionKeyUpdator();
        UnityNative.sessionKey = "session-42";
        WebView bar = MuseRun.attachMenubar();
        List<String> links = MuseRun.menubarLinks(bar);
        System.out.println("menubar: " + shadowOf(bar).getLastLoadedUrl() + " with " + links);
        // The server's page lists award, the shop callback, updateSessionKey and logout in that
        // order, so this taps the first three and keeps logout for later.
        for(String link : links.subList(0, 3))
            MuseRun.tap(bar, link);
        MuseRun.await(CALLBACK);
        System.out.println("menubar: " + shadowOf(bar).getLastLoadedUrl());
        // Error code -2 is WebViewClient's host-lookup failure; the bar's client turns any load
        // error it hears of into a network-error reply.
        shadowOf(bar).getWebViewClient().onReceivedError(bar, -2, "host lookup", shadowOf(bar).getLastLoadedUrl());
        MuseRun.await(NETWORK_ERROR);

        UnityHelper.importFacebookFriends();
        MuseRun.loop(() -> !server.received.isEmpty());
        System.out.println("the Muse server received " + server.received);
        server.stop();
        // The Muse server is stopped, so this upload fails and Unity hears of it as a network
        // error.
        UnityHelper.importFacebookFriends();
        MuseRun.await(NETWORK_ERROR);

        UnityHelper.doLogout(LOGOUT, 7);
        MuseRun.await(LOGOUT);
        System.out.println("Facebook session: " + Session.getActiveSession());
        // Taps the menubar's logout link after the session has already been ended by doLogout.
        MuseRun.tap(bar, links.get(3));

        UnityHelper.getPushNotificationId(PUSH_ID, 8);
        PushService.answer(null);
        MuseRun.await(PUSH_ID);
        UnityHelper.getPushNotificationId(PUSH_ID, 9);
        // An error extra in the push service's answer turns into an error reply for id 9.
        PushService.answer("SERVICE_NOT_AVAILABLE");
        MuseRun.await(PUSH_ID);
    }
}
