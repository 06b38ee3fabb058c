/*
 * Runs a single-file Java source under stubs/ as a child process of the current JVM, with stderr
 * merged into stdout, and collects its output on a daemon thread. The shared line list is guarded
 * by its own lock: the reader thread appends, and lines() hands out copies. The constructor waits
 * for a line containing listening, and waitFor polls those copies, optionally pumping a
 * TrackerHost so the app's main looper keeps running while waiting.
 */
package com.nordanex.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** One of the stub servers in stubs/, run as its own process, with the lines it prints. */
class StubServer {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    StubServer(String name) throws Exception {
        // Uses the running JVM's java launcher, which can run a .java file straight from source;
        // the path is relative, so the working directory must be the project root.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // Ends when the stream closes, as when the process exits or stop destroys it; a
                // read error ends it the same way.
                while (null != (line = in.readLine())) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // The stub has stopped
            }
        });
        // A daemon thread cannot keep the test JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // No host is given, so nothing is pumped while waiting for startup; on timeout the message
        // lists every line read so far.
        if (!waitFor(line -> line.contains("listening"), null)) {
            throw new IllegalStateException(name + " did not start: " + lines());
        }
    }

    List<String> lines() {
        synchronized (lines) {
            // Returns a copy so callers can iterate while the reader keeps appending.
            return new ArrayList<>(lines);
        }
    }

    List<String> lines(String prefix) {
        List<String> matching = new ArrayList<>();
        for (String line : lines()) {
            if (line.startsWith(prefix)) matching.add(line);
        }
        return matching;
    }

    /** Waits up to 30 s for a line, running the host's main looper meanwhile when given one. */
    boolean waitFor(Predicate<String> wanted, TrackerHost host) throws InterruptedException {
        // 300 rounds with a 100 ms sleep give the 30 s limit; each round rescans all lines, so a
        // line printed before the call also matches.
        for (int i = 0; i < 300; i++) {
            for (String line : lines()) {
                if (wanted.test(line)) return true;
            }
            if (null != host) host.pump();
            Thread.sleep(100);
        }
        return false;
    }

    void stop() {
        process.destroy();
    }
}
