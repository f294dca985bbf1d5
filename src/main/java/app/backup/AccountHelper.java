/*
 * Looks up Google-type accounts through AccountManager and obtains auth tokens for them.
 * getAuthTokenForAccount resolves a name with getAccountByName, requests a token, invalidates it
 * and requests again, so the caller gets a newly issued token instead of a cached one. The
 * futures' getResult calls block, so callers must run it off the main thread.
 */
package app.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class AccountHelper extends BaseMaintenance
{
	public AccountHelper()
	{
		super();
	}
	
	
	/**
	 * Scans the accounts of type "com.google" in order and returns the first whose name equals
	 * accountName, or null if none does. accountName must be non-null because equals is called on
	 * it.
	 */
	public static Account getAccountByName(final String accountName, final AccountManager accountManager)
	{
		// go through the accounts
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		for(final Account account : accounts)
		{
			if (accountName.equals(account.name))
				return account;
		}
		
		return null;
	}
	
	
	public static String getAuthTokenForAccount(final String accountName, final Activity activity)
	{
		// get the account manager
		final AccountManager accountManager = AccountManager.get(activity);
		// find the account specified by name
		final Account account = AccountHelper.getAccountByName(accountName, accountManager);
		// An unknown name ends here with null, before any token request is made.
		if (account == null)
			return null;
		
		// get the auth token
		final AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "android", null, activity, /* account manager callback */
		null, /* handler */
		null);
		try
		{
			// invalidate the token
			accountManager.invalidateAuthToken("com.google", future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
			// request a fresh token
			final Bundle result = accountManager.getAuthToken(account, "android", null, activity, /* account manager callback */
			null, /* handler */
			null).getResult();
			return result.getString(AccountManager.KEY_AUTHTOKEN);
		}
		catch (final OperationCanceledException e)
		{
			// user canceled the operation
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final AuthenticatorException e)
		{
			e.printStackTrace();
		}
		
		// Cancellation, I/O and authenticator failures are only logged, so they reach this point
		// and also return null, the same result as an unknown account.
		return null;
	}
	
	
	public static String[] getGoogleAccountNames(final Context context)
	{
		// get the account manager
		final AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		
		// One slot per account, in the order AccountManager returned them. The array is empty when
		// no Google account exists.
		final String[] result = new String[accounts.length];
		for(int i = 0; i < accounts.length; ++i)
			result[i] = accounts[i].name;
		
		return result;
	}
}
