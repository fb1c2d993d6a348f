/*
 * Holds the participant count and capacity of a conference, built directly from two ints or from
 * the "conferenceDetails" JSON object of a details reply.
 */
package com.quaroro.acisionsdk.plugins.conferencing;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceDetails {
	private int numParticipants;
	private int maxParticipants;

	ConferenceDetails(int numParticipants, int maxParticipants) {
		this.numParticipants = numParticipants;
		this.maxParticipants = maxParticipants;
	}

	ConferenceDetails(JSONObject json) throws JSONException {
		// Both keys are required; if either is missing or is not an int, getInt throws
		// JSONException to the caller.
		this(json.getInt("numParticipants"), json.getInt("maxParticipants"));
	}

	public int getNumParticipants() {
		return numParticipants;
	}

	public int getMaxParticipants() {
		return maxParticipants;
	}
}
