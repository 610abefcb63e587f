/*
 * SyncTest installs this shadow through its Config and drives its error cases with it. Installing
 * or deleting the Play-services package, and setting or invalidating the account's token, select
 * which path getToken takes.
 */
package net.dalbetro.android.mydiary.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part for sign-in: the token step of GoogleAccountCredential. It needs the Play-services
 * package on the device and answers the token that the host's account manager holds for the
 * Google account and scope; without one, the user has to grant access.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws Exception {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception has no public constructor, so it is created by reflection.
            java.lang.reflect.Constructor<GooglePlayServicesAvailabilityException> missing =
                    GooglePlayServicesAvailabilityException.class.getDeclaredConstructor(int.class, String.class, Intent.class);
            missing.setAccessible(true);
            throw missing.newInstance(1, "SERVICE_MISSING", new Intent());
        }
        // The account type com.google matches the account SyncTest adds, and the scope is used as
        // the token type to look up.
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent());
        }
        return token;
    }

    /**
     * The body is empty, so the token stays in the account manager after a clear.
     */
    @Implementation
    protected static void clearToken(Context context, String token) {
    }
}
