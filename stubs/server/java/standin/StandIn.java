/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server for tests and the start command as a child JVM (outside the test
 * JVM on purpose: Robolectric instruments the classes of its sandbox, their clock included), with
 * the class path and working directory of this JVM. System properties named standin.* (such as
 * standin.tokenSeconds) are passed on. The child's output is copied to this stdout with the
 * prefix "[stand-in] ".
 */
public final class StandIn {

    /** Prefix of the server's log line for a text message it would send: SMS + to + ": " + text. */
    static final String SMS = "[sms] to ";

    /** The server's output lines, of every server this JVM started. */
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    /** How many of the server's output lines so far contain this text (e.g. "/notesv3/signup -> 200"). */
    public static int logged(String text) {
        int n = 0;
        for (String line : LINES) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    /** The last text message the server sent to this user name (as typed in the request), or null. */
    public static String lastSms(String to) {
        String message = null;
        for (String line : LINES) {
            if (line.startsWith(SMS + to + ": ")) {
                message = line.substring(SMS.length() + to.length() + 2);
            }
        }
        return message;
    }

    private final Process process;

    private StandIn(Process process) {
        this.process = process;
    }

    /** Starts the server and waits (at most 60 s) until it is listening. */
    public static StandIn start() {
        String address;
        try {
            address = StandInServer.address(Paths.get(System.getProperty("user.dir"), "stubs/server/hosts"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/server/hosts", e);
        }
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(address, StandInServer.PORT), 500);
            throw new IllegalStateException(address + ":" + StandInServer.PORT + " is already bound:"
                    + " another StandInServer (or another server) is still running; stop it first");
        } catch (IOException free) {
            // nothing listens there
        }
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("standin.")) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(StandInServer.class.getName());
        Process process;
        try {
            process = new ProcessBuilder(command)
                    .directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("could not start the stand-in server", e);
        }
        CountDownLatch ready = new CountDownLatch(1);
        Thread pump = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = out.readLine()) != null) {
                    System.out.println("[stand-in] " + line);
                    LINES.add(line);
                    if (line.equals(StandInServer.READY)) {
                        ready.countDown();
                    }
                }
            } catch (IOException ignored) {
                // the server has gone
            }
        }, "stand-in output");
        pump.setDaemon(true);
        pump.start();
        try {
            long deadline = System.currentTimeMillis() + 60_000L;
            while (!ready.await(200, TimeUnit.MILLISECONDS)) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("the stand-in server stopped before it was ready (exit code "
                            + process.exitValue() + "); see its [stand-in] output");
                }
                if (System.currentTimeMillis() > deadline) {
                    process.destroyForcibly();
                    throw new IllegalStateException("the stand-in server was not ready within 60 s");
                }
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the stand-in server", e);
        }
        return new StandIn(process);
    }

    /** Stops the server and waits for it to end. */
    public void stop() {
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
