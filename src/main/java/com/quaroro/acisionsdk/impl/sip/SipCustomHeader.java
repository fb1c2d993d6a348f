package com.quaroro.acisionsdk.impl.sip;

/**
 * Represents a custom header for a Sip Invite.
 *
 */
public class SipCustomHeader {
	
	public String name; ///< The custom header name
	public String value; ///< The custom header value
	
	/**
	 * Stores both strings as given; neither is checked for null or empty.
	 */
	public SipCustomHeader(String name,String value)
	{
		this.name = name;
		this.value = value;
	}
}
