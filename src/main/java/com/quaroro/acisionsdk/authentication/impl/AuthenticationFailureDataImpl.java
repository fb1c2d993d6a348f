/*
 * A value object holding an interactive authentication URL, which may be null. Equality and hash
 * code depend only on that URL.
 */
package com.quaroro.acisionsdk.authentication.impl;

import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;

public class AuthenticationFailureDataImpl implements AuthenticationFailureData
{
	private String interactiveUrl;

	public AuthenticationFailureDataImpl(final String interactiveUrl)
	{
		this.interactiveUrl = interactiveUrl;
	}

	@Override
	public String getInteractiveUrl()
	{
		return interactiveUrl;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null URL hashes as 0, giving a result of 31. Otherwise the result is 31 plus the
		// string's hash, with int overflow wrapping.
		result = prime * result + ((interactiveUrl == null) ? 0 : interactiveUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(obj == null)
		{
			return false;
		}
		// Because exact classes are compared, an instance of a subclass never equals an instance
		// of this class.
		if(getClass() != obj.getClass())
		{
			return false;
		}
		AuthenticationFailureDataImpl other = (AuthenticationFailureDataImpl)obj;
		if(interactiveUrl == null)
		{
			if(other.interactiveUrl != null)
			{
				return false;
			}
		}
		else if(!interactiveUrl.equals(other.interactiveUrl))
		{
			return false;
		}
		
		return true;
	}
}
