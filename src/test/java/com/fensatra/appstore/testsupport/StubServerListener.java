package com.fensatra.appstore.testsupport;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import stubserver.StubServer;

/**
 * Registered with surefire, so that `mvn test` alone brings up the stand-in backend of
 * stubs/server: on a free port, with the app pointed at it through admin.base.url and
 * stocktake.base.url. When admin.base.url is already given, that server is used instead. Every
 * test starts from the seed data. Flow.server takes the server down and up again, with its data,
 * through the system property "stub.up", as Robolectric loads the test classes apart from this
 * listener.
 */
public class StubServerListener extends RunListener {

    private static StubServer server;
    private static boolean down;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server != null || System.getProperty("admin.base.url") != null)
            return;
        Path seed = Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json"));
        server = new StubServer(0, seed);
        int port = server.port();
        System.getProperties().put("stub.up", (Consumer<Boolean>) up -> {
            try {
                if (up && down) {
                    // Back with the data and sessions it had.
                    StubServer old = server;
                    server = new StubServer(port, seed);
                    ReflectionHelpers.setField(server, "backend", ReflectionHelpers.getField(old, "backend"));
                } else if (!up && !down)
                    server.stop();
                down = !up;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        String base = "http://localhost:" + port + "/";
        System.setProperty("admin.base.url", base + "admin/");
        System.setProperty("stocktake.base.url", base + "stocktake/");
    }

    @Override
    public void testStarted(Description description) throws Exception {
        if (down)
            ((Consumer<Boolean>) System.getProperties().get("stub.up")).accept(true);
        if (server != null)
            server.reset();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null && !down)
            server.stop();
    }
}
