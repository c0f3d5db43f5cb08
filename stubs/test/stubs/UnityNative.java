// Stand-in for the game's native side (Unity's, not here): a Robolectric shadow of UnityHelper's
// two native methods. It prints and keeps each reply, and answers updateSessionKey with the key
// that the run gave it.
package stubs;

import com.fensaria.muse.Muse;
import com.fensaria.muse.unity.UnityHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UnityHelper.class)
public class UnityNative
{
    public static final List<String> replies = new CopyOnWriteArrayList<>();
    public static volatile String sessionKey;

    @Implementation
    protected static void dispatchMuseCallback(int type, String json)
    {
        System.out.println("Unity got " + type + " " + json);
        replies.add(type + " " + json);
    }

    @Implementation
    protected static void updateSessionKey(Muse.IUpdateSessionKeyCallback callback)
    {
        callback.onComplete(sessionKey);
    }
}
