package com.bratedex.app;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper (not a test): starts the app's server stand-in (stubs/ApiServer.java) on a free port of
 * 127.0.0.1 with a config file of the test's choosing, and points ApiClient's hosts at it.
 */
public class StubServerRule extends ExternalResource {
    public final String config;
    // One server per test JVM (and sandbox): it starts in a few seconds, tests use their own accounts.
    static File dataDir;
    static int port;
    static Process process;

    public StubServerRule(String config) {
        this.config = config;
    }

    @Override
    protected void before() throws Throwable {
        // src may be a link to the project's src (private builds): stubs/ sits beside its target.
        File root = new File("src").getCanonicalFile().getParentFile();
        if (process == null) start(root);
        // The server reads its config on every request.
        Files.write(new File(dataDir, "api-config.properties").toPath(), config.getBytes(StandardCharsets.UTF_8));
        ApiClient.apiBaseUrls[0] = url("");
        ApiClient.apiBaseUrls[1] = url("");
        RuntimeEnvironment.getApplication().getSharedPreferences("bratedex_settings", 0).edit().remove("api_base_index").commit();
    }

    static void start(File root) throws Exception {
        dataDir = Files.createTempDirectory("stub-server").toFile();
        File configFile = new File(dataDir, "api-config.properties");
        Files.write(configFile.toPath(), new byte[0]);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, new File(root, "stubs/ApiServer.java").getPath(), "--port", String.valueOf(port),
                "--config", configFile.getPath(), "--data", dataDir.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dataDir, "server.log")).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("stub server did not start");
                Thread.sleep(100);
            }
        }
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** Runs the main looper until the condition holds (answers come from ApiClient's threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
