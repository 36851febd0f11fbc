/*
 * Host side: starts the cinema server stand-in (stubs/server) once, before the first test or the
 * start, outside Robolectric's sandbox, and stops it when the run ends. Its files come from the
 * system properties the build sets (ctc.seed, ctc.keystore, ctc.apk, ctc.mailout).
 */
package host;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.nio.file.Path;

import server.CinemaServer;

public final class ServerStarter extends RunListener {
    private CinemaServer server;

    @Override public void testRunStarted(Description description) throws Exception { start(); }

    @Override public void testStarted(Description description) throws Exception { start(); }

    @Override public void testRunFinished(Result result) { if (server != null) server.stop(); server = null; }

    private synchronized void start() throws Exception {
        if (server != null) return;
        server = CinemaServer.start(443, Path.of(System.getProperty("ctc.seed")), Path.of(System.getProperty("ctc.keystore")),
                "changeit".toCharArray(), Path.of(System.getProperty("ctc.apk")), Path.of(System.getProperty("ctc.mailout")));
    }
}
