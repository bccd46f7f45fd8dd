package com.fensatra.appstore.testsupport;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * Registered with surefire, so that `mvn test` alone brings up the stand-in backend of
 * stubs/server: on a free port, with the app pointed at it through admin.base.url and
 * stocktake.base.url. When admin.base.url is already given, that server is used instead. Every
 * test starts from the seed data.
 */
public class StubServerListener extends RunListener {

    private static StubServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server != null || System.getProperty("admin.base.url") != null)
            return;
        server = new StubServer(0, Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")));
        String base = "http://localhost:" + server.port() + "/";
        System.setProperty("admin.base.url", base + "admin/");
        System.setProperty("stocktake.base.url", base + "stocktake/");
    }

    @Override
    public void testStarted(Description description) throws Exception {
        if (server != null)
            server.reset();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null)
            server.stop();
    }
}
