// Stand-in for Unity's UnityPlayer: UnitySendMessage logs each message under the tag "Unity"
// as "<GameObject> <Method> <value>", where the start (UnityHost) reads it as Unity would receive it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String value) {
        // Unity's own UnitySendMessage calls the named method on the named GameObject in the
        // running scene; this one delivers nothing.
        Log.i("Unity", gameObject + " " + method + " " + value);
    }
}
