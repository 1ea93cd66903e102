// Stand-in for Unity's UnityPlayer, which can't be had here: it holds only the field NBSync reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
