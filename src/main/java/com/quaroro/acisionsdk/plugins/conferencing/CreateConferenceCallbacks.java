package com.quaroro.acisionsdk.plugins.conferencing;

/**
 * The callbacks triggered when creating a conference. Supply return conference ID.
 */
public abstract class CreateConferenceCallbacks {
        /**
         * The conference-creation was successful.
         * @param conferenceId
         */
        public abstract void onSuccess( String conferenceId );

        /**
         * There was an error creating the conference.
         */
        public void onError( String error, String description) { }
}
