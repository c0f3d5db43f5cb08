/*
 * Checks MuseInternal end to end through UnityHelper and the replies UnityNative collects, with
 * the Graph, Muse and push services answered by the stubs package. Before each test a fresh run
 * starts and a token is registered for user 100 with friends 200 and 300. Listeners are set with
 * ids 1 to 4 for reply types 3 to 6, plus the session-key updater. In the replies, status is the
 * result's ordinal, 0 for success and 1 for error, and error is an empty string on success.
 */
package com.fensaria.muse.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fensaria.muse.unity.UnityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.GraphServer;
import stubs.MuseServer;
import stubs.PushService;
import stubs.UnityNative;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityNative.class)
public class MuseTest
{
    Activity activity;

    @Before
    public void start() throws Exception
    {
        activity = MuseRun.start();
        GraphServer.register("token-ann", "100", "200", "300");
        UnityHelper.setOnGetAwardListener(3, 1);
        UnityHelper.setOnLogoutListener(4, 2);
        UnityHelper.setOnCallbackListener(5, 3);
        UnityHelper.setOnNetworkErrorListener(6, 4);
        UnityHelper.setSessionKeyUpdator();
    }

    @Test
    public void initializeBindsMuseToUnitysActivity() throws Exception
    {
        assertSame(activity, MuseInternal.getInstance().getCurrentActivity());
        Thread[] ran = new Thread[1];
        // Calls in from a plain thread as Unity does; the runnable must land on the main looper's
        // thread, which loop keeps idling.
        new Thread(() -> MuseInternal.runOnUiThread(() -> ran[0] = Thread.currentThread())).start();
        MuseRun.loop(() -> ran[0] != null);
        assertSame(Looper.getMainLooper().getThread(), ran[0]);
    }

    @Test
    public void failedLoginsReplyWithTheirError() throws Exception
    {
        UnityHelper.doLogin(1, 7);
        MuseRun.cancelLogin();
        // A backed-out login replies with status 1 and the login error's message.
        assertEquals("{\"id\":7,\"status\":1,\"error\":\"Facebook Login Failed\"}", MuseRun.await(1));
        // Else onResume would attach it to the next session, and Unity hear of id 7 again.
        assertEquals(Arrays.asList(), tracked());
        // The Graph server answers an unregistered token with an OAuth error, and its message
        // reaches Unity unchanged.
        MuseRun.cacheToken("token-revoked");
        UnityHelper.doLogin(1, 10);
        assertEquals("{\"id\":10,\"status\":1,\"error\":\"Invalid OAuth access token.\"}", MuseRun.await(1));
    }

    @Test
    public void cachedTokenLogsInRunsRequestsAtOnceAndLogoutEndsTheSession() throws Exception
    {
        MuseRun.cacheToken("token-ann");
        UnityHelper.doLogin(1, 8);
        assertEquals("{\"id\":8,\"status\":0,\"error\":\"\"}", MuseRun.await(1));
        Object[] ran = new Object[2];
        // With the session already open, the request runs at once on the active session and gets
        // no status callback.
        FacebookHelper.executeRequest(activity, (session, statusCallback) ->
        {
            ran[0] = session;
            ran[1] = statusCallback;
        });
        assertEquals(Arrays.asList(Session.getActiveSession(), null), Arrays.asList(ran));
        UnityHelper.doLogout(2, 9);
        assertEquals("{\"id\":9,\"status\":0,\"error\":\"\"}", MuseRun.await(2));
        assertNull(Session.getActiveSession());
        // After logout the access token reads as an empty string, not null.
        assertEquals("", FacebookHelper.getAccessToken());
    }

    /**
     * Reads FacebookHelper's private callbacks list through reflection, since no accessor exposes
     * it.
     */
    static List<?> tracked() throws Exception
    {
        Field callbacks = FacebookHelper.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        return (List<?>) callbacks.get(null);
    }

    @Test
    public void pauseDetachesAndResumeAttachesTrackedCallbacks() throws Exception
    {
        List<SessionState> states = new ArrayList<>();
        Session.StatusCallback callback = (session, state, exception) -> states.add(state);
        FacebookHelper.addCallback(callback);
        FacebookHelper.addCallback(callback);
        FacebookHelper.addCallback(null);
        // Adding the same callback twice and a null one leaves a single entry.
        assertEquals(Arrays.asList(callback), tracked());
        MuseRun.cacheToken("token-ann");
        Session session = new Session(activity);
        Session.setActiveSession(session);
        // Resuming attaches the callback and opens the cached token without the login UI.
        FacebookHelper.onResume();
        MuseRun.loop(() -> !states.isEmpty());
        // Once paused, closing the session must not reach the callback, so states holds only
        // OPENED.
        FacebookHelper.onPause();
        session.close();
        shadowOf(Looper.getMainLooper()).idle();
        FacebookHelper.removeCallback(callback);
        assertEquals(Arrays.asList(SessionState.OPENED), states);
    }

    @Test
    public void menubarLinksFireTheirListeners() throws Exception
    {
        // Started before the bar loads, so the page and its links come from this server.
        MuseServer server = new MuseServer(activity);
        UnityNative.sessionKey = "key 1";
        MuseRun.cacheToken("token-ann");
        // Opening a session gives the bar's logout link one to end.
        Session.openActiveSessionFromCache(activity);
        WebView bar = MuseRun.attachMenubar();
        // Taps award, the shop callback, updateSessionKey and logout, in page order.
        for(String link : MuseRun.menubarLinks(bar))
            MuseRun.tap(bar, link);
        server.stop();
        assertEquals("{\"id\":1}", MuseRun.await(3));
        assertEquals("{\"id\":3,\"name\":\"shop\",\"param\":\"gems\"}", MuseRun.await(5));
        assertEquals("{\"id\":2}", MuseRun.await(4));
        assertNull(Session.getActiveSession());
        // The updateSessionKey tap reloaded the bar with UnityNative's key, with the space encoded
        // as %20.
        assertEquals("http://localhost:18080/menubar?sessionKey=key%201", shadowOf(bar).getLastLoadedUrl());
        MuseRun.tap(bar, "muse://callback?name=close");
        // A callback link without param gives a reply with no param field.
        assertEquals("{\"id\":3,\"name\":\"close\"}", MuseRun.await(5));
        shadowOf(bar).getWebViewClient().onReceivedError(bar, -2, "host lookup", "http://localhost:18080/menubar");
        assertEquals("{\"id\":4}", MuseRun.await(6));
    }

    @Test
    public void importHandsFriendsToTheServer() throws Exception
    {
        MuseRun.cacheToken("token-ann");
        MuseServer server = new MuseServer(activity);
        UnityNative.sessionKey = "key 2";
        // Tapping updateSessionKey first sets the key that the upload then carries.
        MuseRun.tap(MuseRun.attachMenubar(), "muse://updateSessionKey");
        UnityHelper.importFacebookFriends();
        MuseRun.loop(() -> !server.received.isEmpty());
        server.stop();
        // The user's own id, 100, is left out, and only friends 200 and 300 go up.
        assertEquals("{\"applicationId\":\"1234567890\",\"accessToken\":\"token-ann\",\"sessionKey\":\"key 2\",\"friends\":[\"200\",\"300\"]}",
                server.received.get(0));
        // The server is stopped now, so this upload fails and the network-error listener, id 4,
        // replies with type 6.
        UnityHelper.importFacebookFriends();
        assertEquals("{\"id\":4}", MuseRun.await(6));
    }

    @Test
    public void pushNotificationIdComesFromThePushService() throws Exception
    {
        UnityHelper.getPushNotificationId(7, 5);
        // A broadcast without an error gives status 0 and the registration id.
        PushService.answer(null);
        assertEquals("{\"id\":5,\"status\":0,\"error\":\"\",\"regId\":\"reg-com.fensaria.muse-987654321\"}", MuseRun.await(7));
        UnityHelper.getPushNotificationId(7, 6);
        PushService.answer("SERVICE_NOT_AVAILABLE");
        // With an error the reply has status 1, that error text and an empty regId.
        assertEquals("{\"id\":6,\"status\":1,\"error\":\"SERVICE_NOT_AVAILABLE\",\"regId\":\"\"}", MuseRun.await(7));
    }
}
