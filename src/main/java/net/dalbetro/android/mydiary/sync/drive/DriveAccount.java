/*
 * Wraps a Google OAuth2 credential limited to the Drive app data scope and resolves which account
 * it uses from the name saved in SyncPrefs. The name is cached in this object after a successful
 * lookup; setAccountName updates both the cache and the saved preference.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.util.Logger;

public class DriveAccount
{
	private GoogleAccountCredential credential;
	private String accountName;
	private Context context;

	public DriveAccount(Context context)
	{
		this.context = context;
		List<String> scopes = new ArrayList<>();
		scopes.add("https://www.googleapis.com/auth/drive.appdata");
		credential = GoogleAccountCredential.usingOAuth2(this.context, scopes);
	}

	/**
	 * Looks up only while the cached name is empty; a SecurityException from listing accounts is
	 * logged and leaves the cache unchanged, so the next call tries again. Names match
	 * case-insensitively.
	 */
	public String getAccountName()
	{
		if (TextUtils.isEmpty(accountName))
		{
			String accountName = SyncPrefs.getAccountName();
			try
			{
				Account[] accounts = credential.getAllAccounts();
				if (!TextUtils.isEmpty(accountName))
				{
					boolean accountFound = false;
					for (Account account : accounts)
					{
						if (account.name.equalsIgnoreCase(accountName))
						{
							accountFound = true;
							break;
						}
					}

					// The stored account is no longer on the device
					if (!accountFound)
					{
						accountName = "";
					}
				}

				this.accountName = accountName;
			}
			catch (SecurityException e)
			{
				Logger.logError(e.getMessage());
			}
		}

		return this.accountName;
	}

	/**
	 * The selected account is set again on each call, so the credential follows later
	 * setAccountName calls.
	 */
	public GoogleAccountCredential getCredential()
	{
		credential.setSelectedAccountName(getAccountName());
		return credential;
	}

	public Intent createAccountPickerIntent()
	{
		credential.setSelectedAccountName(getAccountName());
		return credential.newChooseAccountIntent();
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
		SyncPrefs.setAccountName(accountName);
	}
}
