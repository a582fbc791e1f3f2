/*
 * Starts the client main class in a child JVM with the test class path, the game directory and the
 * mod class, merging its error stream into standard output. A reader thread appends each output
 * line to a shared buffer, and await searches it from a cursor just past the previous match, so a
 * test's awaits must follow the printed order. serve registers bodies in a static map behind one
 * lazily started HTTP server on a random port, shared with the REQUESTS log by every instance and
 * test. stop types stop and waits for the exit, while close kills the process in any case.
 */
package com.branetor.requiredresourcepack;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The README's start in a JVM of its own, typed into and read as a user would, with resource
 * packs served over HTTP from 127.0.0.1 (anything not served is 404, paths under /slow late).
 */
final class LauncherRun implements AutoCloseable {
    /**
     * Prefix of the line printed when Dev's packs are in place; awaiting it again waits for the
     * next such line.
     */
    static final String READY = "Resource packs persistentes prontas para o jogador Dev";
    /**
     * Every request URI in arrival order across all runs; server threads add to it while tests
     * read its size.
     */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path plus query exactly as passed to serve, so /?id=3 matches only that query.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer http;

    private final Process process;
    private final Thread reader;
    /**
     * StringBuffer because the reader thread appends while the test thread searches.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * Index just past the last awaited text; only await moves it.
     */
    private int cursor;

    LauncherRun(Path gameDir) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", gameDir.toString(), "--mod", RazeResourcePackDownloadMod.class.getName())
                .redirectErrorStream(true)
                .start();
        // Drains output without pause so the child never blocks on a full pipe; the stream ends
        // when the child exits, which lets stop join this thread.
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines()
                .forEach(line -> output.append(line).append('\n')));
        reader.start();
    }

    /**
     * synchronized so two first calls cannot both create a server.
     */
    static synchronized String serve(String path, byte[] body) throws IOException {
        if (http == null) {
            // Port 0 lets the system pick a free port, which the returned URL carries.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                REQUESTS.add(exchange.getRequestURI().toString());
                try {
                    // Paths under /slow answer after 2.5 s, longer than a 1-second activation
                    // timeout.
                    Thread.sleep(exchange.getRequestURI().getPath().startsWith("/slow") ? 2500 : 0);
                } catch (InterruptedException ignored) {
                    // Answers at once.
                }
                byte[] served = FILES.get(exchange.getRequestURI().toString());
                // Unknown paths get 404, and length -1 means no body follows.
                exchange.sendResponseHeaders(served == null ? 404 : 200, served == null ? -1 : served.length);
                exchange.getResponseBody().write(served == null ? new byte[0] : served);
                exchange.close();
            });
            http.start();
        }
        // Serving the same path again replaces its body.
        FILES.put(path, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    static byte[] zip(String entry, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes());
        }
        return bytes.toByteArray();
    }

    static byte[] pack(int packFormat, String description) throws IOException {
        // The JSON is built by concatenation, so the description must hold no quotes or
        // backslashes.
        return zip("pack.mcmeta", "{\"pack\":{\"pack_format\":" + packFormat + ",\"description\":\"" + description + "\"}}");
    }

    static String sha1(byte[] bytes) throws Exception {
        // Lowercase hex, 40 characters for the 20-byte digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    static void writeConfig(Path gameDir, String toml) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // Overwrites the whole file, so keys from an earlier call are not kept.
        Files.writeString(gameDir.resolve("config/razeresourcepackdownload-common.toml"), toml);
    }

    void type(String line) throws IOException {
        // Goes to the child's standard input as a console line; flushing sends it at once.
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
    }

    /** Waits for the text to be printed after the last text awaited. */
    void await(String text) throws InterruptedException {
        // Polls every 50 ms for up to 30 s, failing with all output so far; starting at the cursor
        // means text printed before the last match is not found.
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); output.indexOf(text, cursor) < 0; Thread.sleep(50)) {
            if (System.nanoTime() > deadline) {
                fail("Not printed: " + text + "\n" + output);
            }
        }
        // Searching again finds the same first occurrence, since the buffer is only appended to.
        cursor = output.indexOf(text, cursor) + text.length();
    }

    /** Types stop, waits for the launcher to end, and returns all it printed. */
    String stop() throws Exception {
        type("stop");
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the launcher did not end on stop");
        // Joining the reader after the exit ensures the last lines are in the buffer before it is
        // returned.
        reader.join();
        return output.toString();
    }

    @Override
    public void close() {
        // Ends the child when a test fails before stop; after stop it has already exited.
        process.destroyForcibly();
    }
}
