/*
 * Last-N modes kept by ConferenceSessionOptions, which defaults to DISABLED.
 */
package com.quaroro.acisionsdk.plugins.conferencing;

public enum ConferenceLastNMode {

	DISABLED,
	ENABLED,
	ADAPTIVE;

}
