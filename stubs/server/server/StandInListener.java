/*
 * Starts the server stand-in (StandIn) before any test runs (a surefire listener, see pom.xml), so
 * that the property integrador.servidor is set before any app class reads its URLs.
 */
package server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StandIn.start();
    }
}
