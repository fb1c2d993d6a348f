package com.quaroro.acisionsdk.authentication.impl;

import org.json.JSONObject;

/**
 * onSuccess receives the bootstrap object. onFailure gets an interactive URL only from the
 * X-QUARORO-OAUTH challenge path, otherwise null.
 */
public abstract class AuthenticationCallbacks
{
	private boolean refresh;

	/**
	 * The refresh flag is fixed at construction and is not read by Authenticate.
	 */
	public AuthenticationCallbacks(final boolean refresh)
	{
		this.refresh = refresh;
	}

	/**
	 * @return whether this was a full authentication or a refresh of the client configuration.
	 */
	public boolean getRefresh()
	{
		return refresh;
	}

	/**
	 * @param configuration The configuration of the SDK received from the Api server.
	 */
	public abstract void onSuccess(JSONObject configuration);

	/**
	 * @param interactiveUrl URL for interactive authentication, may be null
	 */
	public abstract void onFailure(String interactiveUrl);
}
