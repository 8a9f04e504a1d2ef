/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which Unity's Android player supplies
 * and no registry serves. It holds only what Entry uses: the current Activity, and
 * UnitySendMessage, which records every message in order and prints it. It is left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, methodName, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Unity invokes that GameObject's method; this stub only records and prints.
     */
    public static synchronized void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[]{gameObject, methodName, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", \"" + message + "\")");
    }
}
