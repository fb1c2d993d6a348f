package com.quaroro.acisionsdk.plugins.conferencing;

/**
 * Generic callbacks for conference operations.
 *
 */
public class ConferencingGenericCallbacks {

        /**
         * The operation succeeded.
         */
        public void onSuccess ( ) { }

        /**
         * The operation failed.
         */
        public void onError( String error, String description) { }
}
