/*
 * Answers SASL callback requests from a fixed username and password. Name callbacks get the
 * username, password callbacks get the password as a char array, and realm callbacks get an empty
 * string. Any other callback type is logged and rejected, which aborts the whole handle call at
 * that element.
 */
package com.quaroro.acisionsdk.authentication.impl;

import android.util.Log;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import javax.security.auth.callback.NameCallback;
import org.apache.harmony.javax.security.sasl.RealmCallback;

class SaslCallbackHandler implements CallbackHandler
{
	private static final String TAG = "ASDK-SaslCallback";

	private final String username;
	private final String password;

	public SaslCallbackHandler(final String username, final String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	public void handle(final Callback[] callback) throws IOException, UnsupportedCallbackException
	{
		for(Callback cb : callback)
		{
			if(cb instanceof NameCallback)
			{
				final NameCallback nameCallback = (NameCallback)cb;
				nameCallback.setName(username);
			}
			else if(cb instanceof PasswordCallback)
			{
				final PasswordCallback passwordCallback = (PasswordCallback)cb;
				// A null password is passed on as null instead of throwing. The anonymous path
				// builds this handler with both values null.
				passwordCallback.setPassword(password == null ? null : password.toCharArray());
			}
			else if(cb instanceof RealmCallback)
			{
				//Empty realm.
				RealmCallback realmCallback = (RealmCallback)cb;
				realmCallback.setText("");
			}
			else
			{
				//Unknown.
				Log.e(TAG, "Unknown Sasl callback - " + cb.toString());
				// Callbacks earlier in the array have already been filled in when this exception
				// is thrown.
				throw new UnsupportedCallbackException(cb);
			}
		}
	}
}
