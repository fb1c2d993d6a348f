/*
 * Subclasses must implement onSuccess; errors are ignored unless onError is overridden.
 */
package com.quaroro.acisionsdk.plugins.conferencing;

public abstract class GetConferenceDetailsCallbacks {
	public abstract void onSuccess( boolean conferenceExists, ConferenceDetails conferenceDetails );
	public void onError( String error, String description ) { }

}
