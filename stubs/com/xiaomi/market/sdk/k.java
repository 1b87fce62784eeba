/*
 * Stand-in for the app store's update agent, which cannot be had here: MainActivity calls
 * k.a(context) at start to look for a newer release of the app. This plain stand-in finds no
 * update and does nothing else.
 */
package com.xiaomi.market.sdk;

import android.content.Context;

public class k {

    public static void a(Context context) {
    }
}
