/*
 * Dispatches binder calls for the ad click listener descriptor that the constructor registers. zza
 * gets the first chance to handle each call. After that, code 1 runs onAdClicked and writes an
 * empty success reply, and any other code returns false as unhandled.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

public abstract class o00 extends rq implements n00 {
    public o00() {
        attachInterface(this, "com.google.android.gms.ads.internal.client.IAdClickListener");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (zza(code, data, reply, flags)) {
            return true;
        }
        switch (code) {
            case 1:
                onAdClicked();
                reply.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
