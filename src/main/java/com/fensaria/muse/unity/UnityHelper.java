/*
 * Bridges calls from the Unity player to Muse and returns each result to native code as a JSON
 * string. Every entry point takes a callbackType and an id, wraps them in a callback object and
 * hands that object to Muse. When Muse reports back, the object builds a JSONObject holding the id
 * and any result fields. It then passes that JSON with its callbackType to dispatchMuseCallback.
 * Session-key updates go the other way: Muse asks SessionKeyUpdator, which forwards Muse's
 * callback to native updateSessionKey.
 */
package com.fensaria.muse.unity;

import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.internal.MuseInternal;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper
{
    private static final String TAG = "UnityHelper";
    
    public static void initialize()
    {
        Muse.initialize(UnityPlayer.currentActivity);
    }
    
    public static void attachMenubar()
    {
        Muse.attachMenubar(UnityPlayer.currentActivity);
    }
    
    /**
     * callbackType comes back unchanged as the first argument of dispatchMuseCallback, and id
     * comes back as the JSON "id" field, so the caller can match each reply to its request.
     */
    public static void doLogin(int callbackType, int id)
    {
        Log.v(TAG, "[doLogin] id = " + id);
        Muse.doLogin(new DoLoginCallback(callbackType, id));
    }
    
    public static void doLogout(int callbackType, int id)
    {
        Log.v(TAG, "[doLogout] id = " + id);
        Muse.doLogout(new DoLogoutCallback(callbackType, id));
    }
    
    public static void getPushNotificationId(int callbackType, int id)
    {
        Log.v(TAG, "[getPushNotificationId] id = " + id);
        Muse.getPushNotificationId(new GetPushNotificationIdCallback(callbackType, id));
    }
    
    /**
     * Each listener setter wraps the pair the same way. The listener then reports every event with
     * that same callbackType and id.
     */
    public static void setOnGetAwardListener(int callbackType, int id)
    {
        Log.v(TAG, "[setOnGetAwardListener] id = " + id);
        Muse.setOnGetAwardListener(new OnGetAwardListener(callbackType, id));
    }
    
    public static void setOnNetworkErrorListener(int callbackType, int id)
    {
        Log.v(TAG, "[setOnNetworkErrorListener] id = " + id);
        Muse.setOnNetworkErrorListener(new OnNetworkErrorListener(callbackType, id));
    }
    
    public static void setOnLogoutListener(int callbackType, int id)
    {
        Log.v(TAG, "[setOnLogoutListener] id = " + id);
        Muse.setOnLogoutListener(new OnLogoutListener(callbackType, id));
    }
    
    public static void setOnCallbackListener(int callbackType, int id)
    {
        Log.v(TAG, "[setOnCallbackListener] id = " + id);
        Muse.setOnCallbackListener(new OnCallbackListener(callbackType, id));
    }
    
    /**
     * Takes no ids because the updater never replies through dispatchMuseCallback; it hands Muse's
     * callback straight to native code.
     */
    public static void setSessionKeyUpdator()
    {
        Muse.setSessionKeyUpdator(new SessionKeyUpdator());
    }
    
    /**
     * Passes a null callback, so the outcome of the import never reaches Unity through this
     * helper.
     */
    public static void importFacebookFriends()
    {
        Muse.importFacebookFriends(MuseInternal.getInstance().getCurrentActivity(), null);
    }
    
    /**
     * Implemented natively; type is the callbackType given to the entry point, and json is the
     * serialized reply.
     */
    private static native void dispatchMuseCallback(int type, String json);
    
    /**
     * Implemented natively; the Muse callback object is passed through as is.
     */
    private static native void updateSessionKey(Muse.IUpdateSessionKeyCallback callback);
    
    /**
     * Holds the pair every reply needs: type goes to dispatchMuseCallback and id goes into the
     * JSON.
     */
    protected static class UnityCallback
    {
        protected int type;
        protected int id;
        
        public UnityCallback(int callbackType, int id)
        {
            this.type = callbackType;
            this.id = id;
        }
    }
    
    public static class DoLoginCallback extends UnityCallback implements Muse.IDoLoginCallback
    {
        DoLoginCallback(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        /**
         * For a login with id 7 and no error this sends {"id":7,"status":n,"error":""}, where n is
         * the result's ordinal. Reordering CancelableResult's constants therefore changes the
         * numbers native code receives.
         */
        @Override
        public void onComplete(CancelableResult result, Error error)
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                returnObj.put("status", result.ordinal());
                // A missing error is sent as an empty string rather than omitted, so the key is
                // always present.
                returnObj.put("error", error != null ? error.getLocalizedMessage() : "");
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                // If building the JSON fails, the stack trace is printed and nothing is
                // dispatched, so native code gets no reply for this id.
                e.printStackTrace();
            }
        }
        
    }
    
    public static class DoLogoutCallback extends UnityCallback implements Muse.IDoLogoutCallback
    {
        DoLogoutCallback(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        /**
         * Uses the same layout as the login reply, with status taken from SimpleResult's ordinal
         * instead.
         */
        @Override
        public void onComplete(SimpleResult result, Error error)
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                returnObj.put("status", result.ordinal());
                returnObj.put("error", error != null ? error.getLocalizedMessage() : "");
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    public static class GetPushNotificationIdCallback extends UnityCallback implements Muse.IGetPushNotificationIdCallback
    {
        
        public GetPushNotificationIdCallback(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        @Override
        public void onComplete(SimpleResult result, Error error, String regId)
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                returnObj.put("status", result.ordinal());
                returnObj.put("error", error != null ? error.getLocalizedMessage() : "");
                // A null registration id becomes an empty string, so the key is always present.
                returnObj.put("regId", regId == null ? "" : regId);
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    public static class OnGetAwardListener extends UnityCallback implements Muse.IOnGetAwardListener
    {
        public OnGetAwardListener(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        /**
         * Events that carry no data send only the id, for example {"id":3}. The network-error and
         * logout listeners do the same.
         */
        @Override
        public void onGetAward()
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    public static class OnNetworkErrorListener extends UnityCallback implements Muse.IOnNetworkErrorListener
    {
        public OnNetworkErrorListener(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        @Override
        public void onError()
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    public static class OnLogoutListener extends UnityCallback implements Muse.IOnLogoutListener
    {
        public OnLogoutListener(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        @Override
        public void onLogout()
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    public static class OnCallbackListener extends UnityCallback implements Muse.IOnCallbackListener
    {
        
        public OnCallbackListener(int callbackType, int id)
        {
            super(callbackType, id);
        }
        
        @Override
        public void onCallback(String name, String param)
        {
            JSONObject returnObj = new JSONObject();
            try
            {
                returnObj.put("id", id);
                // JSONObject.put removes the key when the value is null, so a null name or param
                // is missing from the JSON rather than sent as null.
                returnObj.put("name", name);
                returnObj.put("param", param);
                Log.v(TAG, "[onCallback] name = " + name + ", param = " + param);
                dispatchMuseCallback(type, returnObj.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Forwards Muse's request to native code unchanged, passing the callback object itself rather
     * than a JSON reply.
     */
    public static class SessionKeyUpdator implements Muse.ISessionKeyUpdator
    {
        
        @Override
        public void update(Muse.IUpdateSessionKeyCallback callback)
        {
            updateSessionKey(callback);
        }
    }
}
