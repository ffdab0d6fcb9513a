package flipboard.testing;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the API server stand-in, stubs/server/api_server.py, for the tests of a class (as a JUnit rule).
 * It starts before them on a free loopback port and is stopped after them. Tests point the app's
 * settings server_baseurl and adserver_baseurl at {@link #baseUrl()} and {@link #adBaseUrl()}.
 */
public class ApiServer extends ExternalResource {
    private Process process;
    private int port;
    private final String[] options;

    /** options are added to the server's command line, e.g. "--data", a folder with other static files. */
    public ApiServer(String... options) {
        this.options = options;
    }

    @Override
    protected void before() throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server/api_server.py", "--port", "0"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // The first stdout line is "PORT <n>"
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("PORT ")) {
            process.destroy();
            throw new IOException("API server stand-in did not start: " + line);
        }
        port = Integer.parseInt(line.substring(5).trim());
    }

    @Override
    protected void after() {
        try {
            awaitAppThreads();
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets the app's background work of the test (requests, image loads and decodes) end while the test's
     * Android environment stands: the app's threads outlive the test, and one that runs on into the
     * next test's setup meets an Android without its application.
     */
    private static void awaitAppThreads() throws InterruptedException {
        // no more frames: an endless animation (a hint pulses until dismissed) would keep idle() busy
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            AppLauncher.idle();
            Thread.sleep(50);
            quiet = appThreadRunning() ? 0 : quiet + 1;
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (thread.getKey() != Thread.currentThread() && (name.startsWith("flipboard.") && !name.startsWith("flipboard.testing.")
                        || name.equals("com.bumptech.glide.load.engine.EngineRunnable"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String adBaseUrl() {
        return baseUrl() + "/ad";
    }

    /**
     * Posts an admin command and returns the reply: "maintenance" with {"on": true|false} makes every
     * API call answer 418 or not; "ad" with an ad object (or null) sets the ad that /query answers with.
     * A null json reads the current settings and the ad-server calls recorded since the ad was set.
     */
    public String admin(String command, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + "/__admin/" + command).openConnection();
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return read(in);
        } finally {
            connection.disconnect();
        }
    }

    /** Sends a GET for path (an API call with its query, e.g. "/v1/social/getState/101?userid=101") and returns the answer. */
    public String get(String path) {
        try (InputStream in = new URL(baseUrl() + path).openStream()) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
