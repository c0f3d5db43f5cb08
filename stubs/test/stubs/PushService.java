// Stand-in for the device's push service (Google Cloud Messaging in Google's services app, not
// here): answers the REGISTER request that Muse started with the REGISTRATION broadcast, carrying
// a registration id for that sender and application, or the error that the run asks for.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

public class PushService
{
    public static void answer(String error)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = shadowOf(app).getNextStartedService();
        if(!"com.google.android.gsf".equals(request.getPackage()) || !request.getAction().endsWith("REGISTER"))
            throw new IllegalStateException("not a registration: " + request);
        PendingIntent sender = request.getParcelableExtra("app");
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        if(error != null)
            answer.putExtra("error", error);
        else
            answer.putExtra("registration_id", "reg-" + sender.getCreatorPackage() + "-" + request.getStringExtra("sender"));
        app.sendBroadcast(answer);
    }
}
