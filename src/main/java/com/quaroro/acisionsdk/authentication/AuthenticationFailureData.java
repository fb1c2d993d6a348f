package com.quaroro.acisionsdk.authentication;

/**
 * Data frozen at the time of a failed authentication attempt.
 */
public interface AuthenticationFailureData
{
	/**
	 * Gets the interactive URL for this error or null if none.
	 * @return The interactive URL.
	 */
	public abstract String getInteractiveUrl();
}
