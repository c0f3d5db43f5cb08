/*
 * Wraps the Facebook SDK's active Session so callers can run Graph requests that need a logged-in
 * session. executeRequest looks at the session's state and either runs a Task at once, waits on a
 * session that is already opening, or opens a new one. When it has to wait, a StatusCallback
 * carries the Task until the session settles. Every StatusCallback enrolls itself in a shared
 * static list, which onPause and onResume use to detach and reattach callbacks around the activity
 * lifecycle. getMe and getFriends build Tasks that pass a user, a friend list or an Error to a
 * Muse callback.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;

import java.util.ArrayList;
import java.util.List;

public class FacebookHelper
{
    /**
     * Status callbacks that onPause detaches from the active session and onResume attaches again.
     * Every use locks on this list.
     */
    private static List<Session.StatusCallback> callbacks = new ArrayList<Session.StatusCallback>();
    
    /**
     * Null and an already listed callback are ignored, so adding the same instance twice leaves
     * one entry and onResume attaches it only once.
     */
    public static void addCallback(Session.StatusCallback callback)
    {
        synchronized(callbacks)
        {
            if(callback != null && !callbacks.contains(callback))
                callbacks.add(callback);
        }
    }
    
    /**
     * Removes only from the list; a callback already attached to a session stays attached there
     * until removed from the session too.
     */
    public static void removeCallback(Session.StatusCallback callback)
    {
        synchronized(callbacks)
        {
            callbacks.remove(callback);
        }
    }
    
    /**
     * With an open session the task runs at once, on the calling thread, with a null
     * StatusCallback. Otherwise it runs later from a StatusCallback, once for each state change
     * the session reports to it.
     */
    public static void executeRequest(Activity activity, Task task)
    {
        Session session = Session.getActiveSession();
        if(session == null)
        {
            Log.v("FB", "[executeRequest] session = null");
            Session.openActiveSession(activity, true, new StatusCallback(task));
        }
        else if(session.isOpened())
        {
            Log.v("FB", "[executeRequest] session opened");
            task.run(session, null);
        }
        else
        {
            Log.v("FB", "[executeRequest] session is not opened, state = " + session.getState().toString());
            if(session.getState() == SessionState.OPENING)
            {
                // A session that is already opening gets the callback attached instead of a second
                // open request, so the callback hears its later changes.
                session.addCallback(new StatusCallback(task));
            }
            else
            {
                // Any other state, such as closed or created but not yet opened, starts a fresh
                // open; the true argument allows the login UI to be shown.
                Session.openActiveSession(activity, true, new StatusCallback(task));
            }
        }
    }
    
    /**
     * With no active session this returns an empty string rather than null; getApplicationId does
     * the same.
     */
    public static String getAccessToken()
    {
        Session session = Session.getActiveSession();
        return session != null ? session.getAccessToken() : "";
    }
    
    public static String getApplicationId()
    {
        Session session = Session.getActiveSession();
        return session != null ? session.getApplicationId() : "";
    }
    
    /**
     * Fetches the logged-in user's Graph profile, logging in first if needed. callback may be
     * null, in which case errors are only logged.
     */
    public static void getMe(Activity activity, final Muse.IGetFacebookMeCallback callback)
    {
        Log.v("FB", "[getMe]");
        Task task = new Task()
        {
            public void run(final Session session, final StatusCallback statusCallback)
            {
                
                // The task is run on every state change it is given, so states other than opened
                // or login failure fall through and wait for a later change.
                if(session.isOpened())
                {
                    // The Graph request is started from the UI thread via MuseInternal, and the
                    // status callback is detached there after the request is queued.
                    MuseInternal.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Request.executeMeRequestAsync(session, new Request.GraphUserCallback()
                            {

                                @Override
                                public void onCompleted(GraphUser user, Response response)
                                {
                                    FacebookRequestError error = response.getError();
                                    if(error != null)
                                    {
                                        Log.e("FB", error.getErrorMessage());
                                        if(callback != null)
                                            callback.onComplete(CancelableResult.error, new Error(error.getErrorMessage()), null);
                                    }
                                    else
                                    {
                                        if(callback != null)
                                            callback.onComplete(CancelableResult.success, null, user);
                                    }
                                }
                            });
                            
                            if(statusCallback != null)
                                session.removeCallback(statusCallback);
                        }
                    });
                }
                else if(session.getState() == SessionState.CLOSED_LOGIN_FAILED)
                {
                    // A failed login ends the request with an Error instead of waiting for another
                    // state.
                    if(callback != null)
                        callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null);
                    if(statusCallback != null)
                        session.removeCallback(statusCallback);
                }
            }
        };
        executeRequest(activity, task);
    }
    
    /**
     * Fetches the user's friend list the same way getMe fetches the profile, passing the list or
     * an Error to callback.
     */
    public static void getFriends(Activity activity, final Muse.IGetFacebookFriendsCallback callback)
    {
        Task task = new Task()
        {

            @Override
            public void run(Session session, final StatusCallback statusCallback)
            {
                
                // Unlike getMe, the friends request is issued directly on whatever thread runs the
                // task.
                if(session.isOpened())
                {
                    Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback()
                    {

                        @Override
                        public void onCompleted(List<GraphUser> friends, Response response)
                        {
                            FacebookRequestError error = response.getError();
                            if(error != null)
                            {
                                Log.e("FB", error.getErrorMessage());
                                if(callback != null)
                                    callback.onComplete(CancelableResult.error, new Error(error.getErrorMessage()), null);
                            }
                            else
                            {
                                if(callback != null)
                                    callback.onComplete(CancelableResult.success, null, friends);
                            }
                        }
                    });
                    
                    if(statusCallback != null)
                        session.removeCallback(statusCallback);
                }
                else if(session.getState() == SessionState.CLOSED_LOGIN_FAILED)
                {
                    if(callback != null)
                        callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null);
                    if(statusCallback != null)
                        session.removeCallback(statusCallback);
                }
            }
        };
        executeRequest(activity, task);
    }
    
    /**
     * Clears the cached token, closes the session and unsets it as the active one, so the next
     * executeRequest finds no session and opens a new one.
     */
    public static void logout()
    {
        Session session = Session.getActiveSession();
        if(session != null)
        {
            session.closeAndClearTokenInformation();
            session.close();
            Session.setActiveSession(null);
        }
    }
    
    /**
     * Call this from the activity's onActivityResult so a session waiting on the login activity
     * receives its result. It does nothing when no session is active.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Session session = Session.getActiveSession();
        if(session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
    }
    
    public static void onDestroy()
    {
        
    }
    
    /**
     * Detaches every listed callback from the active session but keeps them in the list for
     * onResume. A callback whose session opened or closed has already left the list.
     */
    public static void onPause()
    {
        Session session = Session.getActiveSession();
        if(session != null)
        {
            synchronized(callbacks)
            {
                for(Session.StatusCallback cb : callbacks)
                {
                    session.removeCallback(cb);
                }
            }
        }
    }
    
    public static void onResume()
    {
        Session session = Session.getActiveSession();
        if(session != null)
        {
            synchronized(callbacks)
            {
                for(Session.StatusCallback cb : callbacks)
                {
                    session.addCallback(cb);
                }
            }
            
            // A session created from a loaded token is opened for reading with no open request.
            // The listed callbacks were attached just before, so they see the change.
            if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState()))
            {
                session.openForRead(null);
            }
        }
    }
    
    /**
     * Stores the active session in the activity's saved state bundle.
     */
    public static void onSaveInstanceState(Bundle state)
    {
        Session.saveSession(Session.getActiveSession(), state);
    }
    
    /**
     * Carries a Task until the session it watches becomes opened or closed, and runs the task on
     * every change it hears along the way.
     */
    static class StatusCallback implements Session.StatusCallback
    {            
        private Task task;
        
        StatusCallback(Task task)
        {
            this.task = task;
            // Registering here puts the callback in the shared list, so onPause and onResume
            // detach and reattach it without the caller adding it.
            addCallback(this);
        }
            
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            Log.v("FB", "session state = " + state.toString());
            
            if(session.isOpened() || session.isClosed())
            {
                // Once opened or closed, it leaves both the list and the session before the task
                // runs, so only this change reaches the task and onResume never attaches it again.
                removeCallback(this);
                session.removeCallback(this);
            }
            task.run(session, this);
        }
    }
    
    /**
     * Work to run once a session is ready. statusCallback is null when executeRequest ran the task
     * at once on an open session; otherwise it is the callback that delivered the change.
     */
    interface Task
    {
        public void run(Session session, StatusCallback statusCallback);
    }
}
