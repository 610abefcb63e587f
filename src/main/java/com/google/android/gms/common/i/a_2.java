/*
 * Provides one lazily created shared instance with two bindService wrappers. The shorter overload
 * passes the caller's class name through to the longer one. The longer one checks the package of
 * an explicit target component, and when that check returns true it logs a warning and returns
 * false instead of binding.
 */
package com.google.android.gms.common.i;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.google.android.gms.common.util.b_2;

import java.util.Collections;

public final class a_2 {
    private static volatile a_2 b = null;
    private static final Object a = new Object();

    private a_2() {
        Collections.emptyList();
    }

    /**
     * The first null check skips locking once the instance exists; the second check, under the
     * lock, stops two racing threads from both constructing one.
     */
    public static a_2 a() {
        if (b == null) {
            synchronized (a) {
                if (b == null) {
                    b = new a_2();
                }
            }
        }
        return b;
    }

    public final boolean a(Context context, Intent service, ServiceConnection conn, int flags) {
        return a(context, context.getClass().getName(), service, conn, flags);
    }

    public final boolean a(Context context, String resolvedClassName, Intent service, ServiceConnection serviceconnection, int flags) {
        ComponentName componentName = service.getComponent();
        // An intent without an explicit component skips the package check and goes straight to
        // bindService.
        if ((componentName == null ? false : b_2.a(context, componentName.getPackageName()))) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        } else {
            return context.bindService(service, serviceconnection, flags);
        }
    }
}
