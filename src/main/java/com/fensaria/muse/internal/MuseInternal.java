package com.fensaria.muse.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The singleton behind Muse.
 */
public class MuseInternal
{
    private static MuseInternal instance;

    /**
     * Set by initialize; runOnUiThread, getSetting, doLogin and the push request all dereference
     * it, so initialize must run before them.
     */
    private Activity activity;
    private WebView menubar;
    /**
     * Volatile because the key is written on the UI thread and read on the friend-upload thread;
     * it stays null until the first key update, and while null it is left out of the menubar URL.
     */
    private volatile String sessionKey;
    private Muse.IOnGetAwardListener onGetAwardListener;
    private Muse.IOnNetworkErrorListener onNetworkErrorListener;
    private Muse.IOnLogoutListener onLogoutListener;
    private Muse.IOnCallbackListener onCallbackListener;
    private Muse.ISessionKeyUpdator sessionKeyUpdator;

    /**
     * Synchronized so two threads calling this first at the same time still share one instance.
     */
    public static synchronized MuseInternal getInstance()
    {
        if(instance == null)
            instance = new MuseInternal();
        return instance;
    }

    public void initialize(Activity activity)
    {
        this.activity = activity;
    }

    public Activity getCurrentActivity()
    {
        return activity;
    }

    // Unity calls in from its own thread.
    public static void runOnUiThread(Runnable runnable)
    {
        // Posts through the stored activity, so callers on Unity's thread reach the UI thread;
        // called from the UI thread, the runnable runs at once.
        getInstance().activity.runOnUiThread(runnable);
    }

    // The Muse login is the Facebook login.
    public void doLogin(Muse.IDoLoginCallback callback)
    {
        // The user object is dropped; only the result and error reach the caller, and a null
        // callback is allowed.
        FacebookHelper.getMe(activity, (result, error, user) ->
        {
            if(callback != null)
                callback.onComplete(result, error);
        });
    }

    public void doLogout(Muse.IDoLogoutCallback callback)
    {
        // Reports success at once, whatever the logout did, so Unity's reply never waits.
        FacebookHelper.logout();
        if(callback != null)
            callback.onComplete(SimpleResult.success, null);
    }

    // The device's push service answers the request with a broadcast.
    public void getPushNotificationId(Muse.IGetPushNotificationIdCallback callback)
    {
        Context context = activity.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context receiverContext, Intent intent)
            {
                // Unregistering on the first broadcast means each request gets at most one answer,
                // and a later broadcast reaches only newer receivers.
                context.unregisterReceiver(this);
                // Any error extra, even an empty one, makes the request fail; otherwise
                // registration_id is passed on, or null if the broadcast lacks it.
                String error = intent.getStringExtra("error");
                if(callback == null)
                    return;
                if(error != null)
                    callback.onComplete(SimpleResult.error, new Error(error), null);
                else
                    callback.onComplete(SimpleResult.success, null, intent.getStringExtra("registration_id"));
            }
        };
        // The receiver is registered before the request is sent, so the answer cannot arrive
        // before anyone listens.
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.REGISTRATION");
        // From Android 13 on, a receiver for another app's broadcast says so.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
        // "app" tells the push service which application asks.
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf")
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                .putExtra("sender", getSetting("com.fensaria.muse.GcmSenderId")));
    }

    // The menubar is a WebView of the Muse server's pages over the top of the activity.
    public void attachMenubar(Activity activity)
    {
        activity.runOnUiThread(() ->
        {
            // Built and added on the UI thread, as views must be; the bar spans the width, takes
            // its content's height and sits at the top.
            menubar = new WebView(activity);
            menubar.setWebViewClient(new MenubarClient());
            activity.addContentView(menubar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            // The first load carries the session key only if one was already set.
            loadMenubar();
        });
    }

    private void loadMenubar()
    {
        String url = getSetting("com.fensaria.muse.ServerUrl") + "menubar";
        menubar.loadUrl(sessionKey == null ? url : url + "?sessionKey=" + Uri.encode(sessionKey));
    }

    // The friends go to the Muse server, off the UI thread, before the callback gets them.
    public void importFacebookFriends(Activity activity, Muse.IGetFacebookFriendsCallback callback)
    {
        // A failed or cancelled friend request goes straight to the callback with nothing
        // uploaded.
        FacebookHelper.getFriends(activity, (result, error, friends) ->
        {
            if(result != CancelableResult.success)
            {
                if(callback != null)
                    callback.onComplete(result, error, friends);
                return;
            }
            // The upload runs on a new thread because Android refuses network I/O on the UI
            // thread; the callback and listeners are then called from this thread.
            new Thread(() ->
            {
                try
                {
                    JSONArray ids = new JSONArray();
                    for(int i = 0; i < friends.size(); i++)
                        ids.put(friends.get(i).getId());
                    // Sends only friend ids, with the app id, access token and current session
                    // key; org.json drops the sessionKey entry while the key is null. Friends 200
                    // and 300 give "friends":["200","300"].
                    JSONObject body = new JSONObject().put("applicationId", FacebookHelper.getApplicationId())
                            .put("accessToken", FacebookHelper.getAccessToken()).put("sessionKey", sessionKey).put("friends", ids);
                    HttpURLConnection connection = (HttpURLConnection) new URL(getSetting("com.fensaria.muse.ServerUrl") + "friends").openConnection();
                    // setDoOutput turns the request into a POST to ServerUrl + "friends".
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the answer throws for an error status too.
                    connection.getInputStream().close();
                }
                catch (IOException | JSONException e)
                {
                    // A refused connection, an error status or a JSON failure all reach both the
                    // network-error listener and the callback, which gets error and no friends.
                    if(onNetworkErrorListener != null)
                        onNetworkErrorListener.onError();
                    if(callback != null)
                        callback.onComplete(CancelableResult.error, new Error(e.getMessage()), null);
                    return;
                }
                // The callback receives the same list the server was sent, with the result from
                // the friend request.
                if(callback != null)
                    callback.onComplete(result, null, friends);
            }).start();
        });
    }

    // Settings are meta-data in the manifest, as the Facebook SDK's application id is.
    private String getSetting(String name)
    {
        try
        {
            // Reads the manifest on each call; a setting the manifest leaves out comes back null.
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Each setter replaces any earlier listener; every use checks for null, so passing null turns
     * that event off.
     */
    public void setOnGetAwardListener(Muse.IOnGetAwardListener listener)
    {
        onGetAwardListener = listener;
    }

    public void setOnNetworkErrorListener(Muse.IOnNetworkErrorListener listener)
    {
        onNetworkErrorListener = listener;
    }

    public void setOnLogoutListener(Muse.IOnLogoutListener listener)
    {
        onLogoutListener = listener;
    }

    public void setOnCallbackListener(Muse.IOnCallbackListener listener)
    {
        onCallbackListener = listener;
    }

    public void setSessionKeyUpdator(Muse.ISessionKeyUpdator updator)
    {
        sessionKeyUpdator = updator;
    }

    // Takes the menubar's muse:// links; other links load in the bar as usual.
    private class MenubarClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            // Returning false for other schemes lets the WebView load ordinary links in the bar
            // itself.
            if(!"muse".equals(uri.getScheme()))
                return false;
            String action = uri.getHost();
            if("award".equals(action) && onGetAwardListener != null)
                onGetAwardListener.onGetAward();
            else if("logout".equals(action))
            {
                // Logout from the bar ends the Facebook session before the game is told.
                FacebookHelper.logout();
                if(onLogoutListener != null)
                    onLogoutListener.onLogout();
            }
            else if("callback".equals(action) && onCallbackListener != null)
                onCallbackListener.onCallback(uri.getQueryParameter("name"), uri.getQueryParameter("param"));
            else if("updateSessionKey".equals(action) && sessionKeyUpdator != null)
            {
                // Native code answers from its own thread.
                sessionKeyUpdator.update(key -> runOnUiThread(() ->
                {
                    // Applied on the UI thread, where the WebView lives; the new key also goes
                    // with later friend uploads.
                    sessionKey = key;
                    loadMenubar();
                }));
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Each load error reported here fires the network-error listener; the error code and
            // URL are not passed on.
            if(onNetworkErrorListener != null)
                onNetworkErrorListener.onError();
        }
    }
}
