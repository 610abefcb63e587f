/*
 * Bound service that exposes the binder of an Authenticator built in onCreate, which Android runs
 * before onBind, so authenticator is set when the service is bound.
 */
package net.dalbetro.android.mydiary.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
	private Authenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		authenticator = new Authenticator(this);
	}
}
