/*
 * Static entry points for the game, each passing straight to the MuseInternal singleton, plus the
 * callback and listener interfaces those calls report through. initialize has to come first, since
 * the other calls work through the stored activity. Calls return at once, and results arrive later
 * through the interfaces, on whichever thread MuseInternal reports from.
 */
package com.fensaria.muse;

import android.app.Activity;

import com.facebook.model.GraphUser;
import com.fensaria.muse.internal.MuseInternal;

import java.util.List;

/**
 * The public API of Muse. Every call hands on to MuseInternal.
 */
public class Muse
{
    public interface IDoLoginCallback
    {
        void onComplete(CancelableResult result, Error error);
    }

    public interface IDoLogoutCallback
    {
        void onComplete(SimpleResult result, Error error);
    }

    public interface IGetPushNotificationIdCallback
    {
        /**
         * regId is set only on success; on error it is null and error carries the push service's
         * error text.
         */
        void onComplete(SimpleResult result, Error error, String regId);
    }

    public interface IGetFacebookMeCallback
    {
        void onComplete(CancelableResult result, Error error, GraphUser user);
    }

    public interface IGetFacebookFriendsCallback
    {
        /**
         * On success, friends is the list already uploaded to the Muse server; if the upload
         * fails, result is error and friends is null.
         */
        void onComplete(CancelableResult result, Error error, List<GraphUser> friends);
    }

    public interface IOnGetAwardListener
    {
        void onGetAward();
    }

    public interface IOnNetworkErrorListener
    {
        void onError();
    }

    public interface IOnLogoutListener
    {
        void onLogout();
    }

    public interface IOnCallbackListener
    {
        void onCallback(String name, String param);
    }

    public interface ISessionKeyUpdator
    {
        /**
         * Called when the menubar asks for a new key; the implementer answers through callback
         * from any thread, and the menubar then reloads with that key.
         */
        void update(IUpdateSessionKeyCallback callback);
    }

    public interface IUpdateSessionKeyCallback
    {
        void onComplete(String sessionKey);
    }

    public static void initialize(Activity activity)
    {
        MuseInternal.getInstance().initialize(activity);
    }

    public static void attachMenubar(Activity activity)
    {
        MuseInternal.getInstance().attachMenubar(activity);
    }

    public static void doLogin(IDoLoginCallback callback)
    {
        MuseInternal.getInstance().doLogin(callback);
    }

    public static void doLogout(IDoLogoutCallback callback)
    {
        MuseInternal.getInstance().doLogout(callback);
    }

    public static void getPushNotificationId(IGetPushNotificationIdCallback callback)
    {
        MuseInternal.getInstance().getPushNotificationId(callback);
    }

    public static void setOnGetAwardListener(IOnGetAwardListener listener)
    {
        MuseInternal.getInstance().setOnGetAwardListener(listener);
    }

    public static void setOnNetworkErrorListener(IOnNetworkErrorListener listener)
    {
        MuseInternal.getInstance().setOnNetworkErrorListener(listener);
    }

    public static void setOnLogoutListener(IOnLogoutListener listener)
    {
        MuseInternal.getInstance().setOnLogoutListener(listener);
    }

    public static void setOnCallbackListener(IOnCallbackListener listener)
    {
        MuseInternal.getInstance().setOnCallbackListener(listener);
    }

    public static void setSessionKeyUpdator(ISessionKeyUpdator updator)
    {
        MuseInternal.getInstance().setSessionKeyUpdator(updator);
    }

    public static void importFacebookFriends(Activity activity, IGetFacebookFriendsCallback callback)
    {
        // After a successful friend request the callback runs on the upload's own background
        // thread, not on the UI thread.
        MuseInternal.getInstance().importFacebookFriends(activity, callback);
    }
}
