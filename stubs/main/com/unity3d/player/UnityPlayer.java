// Stand-in for Unity's player class, which Unity ships with the game: only the activity that
// UnityHelper binds Muse to. Compiled with the main code and left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
