/*
 * Drives Muse from the test side as Unity would, inside Robolectric. start resets the Facebook
 * SDK's static state, starts the Graph server, builds an activity and initializes Muse, so it must
 * come before any other helper. The other helpers fake user actions on the login UI and the
 * menubar. Replies to Unity collect in UnityNative.replies, and loop and await pump the main
 * looper until a wanted condition or reply appears.
 */
package com.fensaria.muse.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.fensaria.muse.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.GraphServer;
import stubs.UnityNative;

/** Unity's side of a run, for the tests and the example. */
public class MuseRun
{
    public static Activity start() throws Exception
    {
        // Robolectric keeps the SDK's statics, while each test has a new application.
        Field context = Session.class.getDeclaredField("staticContext");
        // Clearing the SDK's saved context lets it take up this test's application instead of an
        // earlier one's.
        context.setAccessible(true);
        context.set(null, null);
        Session.setActiveSession(null);
        UnityNative.replies.clear();
        GraphServer.start();
        // UnityHelper binds Muse to this static activity, so it is set before initialize.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityHelper.initialize();
        return UnityPlayer.currentActivity;
    }

    /** Leaves a token in the SDK's cache, as an earlier login would. */
    public static void cacheToken(String token)
    {
        Bundle bundle = new Bundle();
        TokenCachingStrategy.putToken(bundle, token);
        // The token expires an hour from now, so the SDK still treats it as valid.
        TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000);
        new SharedPreferencesTokenCachingStrategy(UnityPlayer.currentActivity).save(bundle);
    }

    /** The user backs out of the login UI, and the host activity forwards the result. */
    public static void cancelLogin()
    {
        Activity activity = UnityPlayer.currentActivity;
        // Idling runs the queued login work, which starts the login activity for a result; its
        // request code is what the result has to echo.
        shadowOf(Looper.getMainLooper()).idle();
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        FacebookHelper.onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null);
    }

    /** Returns the menubar, the last view over the content. */
    public static WebView attachMenubar()
    {
        UnityHelper.attachMenubar();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // addContentView appends to the content frame, so its newest child is the bar.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    public static List<String> menubarLinks(WebView bar) throws Exception
    {
        // Fetches the bar's page from the server directly, since the shadow WebView records URLs
        // without loading them, and keeps each single-quoted href in page order.
        try(Scanner page = new Scanner(new URL(shadowOf(bar).getLastLoadedUrl()).openStream()))
        {
            return page.findAll("href='([^']*)'").map(link -> link.group(1)).collect(Collectors.toList());
        }
    }

    public static void tap(WebView bar, String url)
    {
        // Calls the client's link handler directly, as a tap on the link would.
        shadowOf(bar).getWebViewClient().shouldOverrideUrlLoading(bar, url);
    }

    public static void loop(BooleanSupplier done) throws Exception
    {
        // At most 500 rounds of 20 ms, about ten seconds; each round idles the main looper so work
        // posted from other threads gets to run.
        for(int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if(!done.getAsBoolean())
            throw new AssertionError("timed out; Unity got " + UnityNative.replies);
    }

    /** The JSON of Unity's next reply of that type. */
    public static String await(int type) throws Exception
    {
        String[] found = new String[1];
        loop(() ->
        {
            // The trailing space keeps type 1 from matching a reply of type 10, and remove
            // succeeds only once, so one reply is taken by one await.
            for(String reply : UnityNative.replies)
                if(reply.startsWith(type + " ") && UnityNative.replies.remove(reply))
                    found[0] = reply.substring(reply.indexOf(' ') + 1);
            return found[0] != null;
        });
        // The reply's JSON, the text after the type and its space.
        return found[0];
    }
}
