/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.MultipartConfigElement;

/**
 * The stand-in server program. Run from the project root:
 * {@code java -cp <test class path> standin.StandInServer}. It serves every host name of
 * stubs/server/hosts on 127.0.0.1:443 over TLS (the app's JVM resolves those names to 127.0.0.1
 * through -Djdk.net.hosts.file and trusts target/stand-in/truststore.p12), REST paths through
 * {@link RestServlet} and the WebSocket at /wss2/ through {@link SocketHandler}, on the school of
 * stubs/server/school.json. Tokens live -Dstandin.tokenSeconds (default 86400). Prints
 * "stand-in server ready" once listening.
 */
public final class StandInServer {

    public static final String READY = "stand-in server ready";
    static final int PORT = 443;
    static final String PASSWORD = "changeit";

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
            System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
            System.setProperty("org.eclipse.jetty.util.log.announce", "false");
        }
        Path root = Paths.get("").toAbsolutePath();
        List<String> hosts = readHosts(root.resolve("stubs/server/hosts"));
        String address = address(root.resolve("stubs/server/hosts"));
        Path dir = root.resolve("target/stand-in");
        ensureCertificate(dir, hosts);
        long tokenSeconds = Long.getLong("standin.tokenSeconds", 86400L);
        School school = School.load(root.resolve("stubs/server/school.json"), tokenSeconds);
        Attendance.register();
        Parents.register();
        Media.register();
        Media.seed(root.resolve("stubs/server/media"));
        Quizzes.register();
        Feed.register();

        Server server = new Server();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(dir.resolve("keystore.p12").toString());
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePassword(PASSWORD);
        tls.setKeyManagerPassword(PASSWORD);
        HttpConfiguration http = new HttpConfiguration();
        http.setSecureScheme("https");
        http.setSecurePort(PORT);
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        http.addCustomizer(secure);
        ServerConnector connector = new ServerConnector(server,
                new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory(http));
        connector.setHost(address);
        connector.setPort(PORT);
        server.addConnector(connector);
        // plain HTTP for the app's internet check (NetworkUtils.isInternetAvailable asks http://www.google.com)
        ServerConnector plain = new ServerConnector(server, new HttpConnectionFactory(new HttpConfiguration()));
        plain.setHost(address);
        plain.setPort(80);
        server.addConnector(plain);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new SocketHandler.Servlet(school)), "/wss2/*");
        Files.createDirectories(dir.resolve("uploads"));
        ServletHolder rest = new ServletHolder(new RestServlet(school));
        // multipart form posts (attachment uploads) are read into parameters and parts
        rest.getRegistration().setMultipartConfig(new MultipartConfigElement(dir.resolve("uploads").toString()));
        context.addServlet(rest, "/");
        ProfileRequests.register();
        GroupRequests.register();
        // the media bucket's hosts (S3, Cognito, the public URL) are answered before the servlets
        server.setHandler(new HandlerList(new Media.Store(), context));
        server.setStopAtShutdown(true);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            if (isBindFailure(e)) {
                System.out.println("stand-in server: " + address + ":" + PORT + " is already in use"
                        + " (is another StandInServer still running?)");
            } else {
                System.out.println("stand-in server: could not start: " + e);
            }
            System.exit(1);
        }
        System.out.println("stand-in server: " + hosts.size() + " host names on " + address + ":" + PORT
                + ", tokens live " + tokenSeconds + " s");
        System.out.println(READY);
        System.out.flush();
        server.join();
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static boolean isBindFailure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof BindException || String.valueOf(t.getMessage()).contains("Failed to bind")) {
                return true;
            }
        }
        return false;
    }

    /** The address a hosts file gives the app's main host: the server listens there. */
    static String address(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (Arrays.asList(parts).contains("app.notesapp.example")) {
                return parts[0];
            }
        }
        return "127.0.0.1";
    }

    /** The host names of a hosts file (every name after the address on each line). */
    static List<String> readHosts(Path file) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String l = line.replaceAll("#.*", "").trim();
            if (l.isEmpty()) {
                continue;
            }
            String[] parts = l.split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add(parts[i].toLowerCase());
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Makes target/stand-in/keystore.p12 (an RSA key with a self-signed certificate naming every
     * host) and truststore.p12 (that certificate as a trusted entry, readable with or without the
     * password "changeit") with the JDK's keytool, unless they exist for the same host list.
     */
    static void ensureCertificate(Path dir, List<String> hosts) throws IOException, InterruptedException {
        Path keystore = dir.resolve("keystore.p12");
        Path truststore = dir.resolve("truststore.p12");
        Path cert = dir.resolve("stand-in.crt");
        Path record = dir.resolve("hosts.txt");
        String wanted = String.join("\n", hosts);
        if (Files.exists(keystore) && Files.exists(truststore) && Files.exists(record)
                && new String(Files.readAllBytes(record), StandardCharsets.UTF_8).equals(wanted)) {
            return;
        }
        Files.createDirectories(dir);
        Files.deleteIfExists(keystore);
        Files.deleteIfExists(truststore);
        Files.deleteIfExists(cert);
        StringBuilder san = new StringBuilder();
        for (String host : hosts) {
            san.append("dns:").append(host).append(',');
        }
        san.append("ip:127.0.0.1");
        String cn = hosts.contains("app.notesapp.example") ? "app.notesapp.example" : hosts.get(0);
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-sigalg", "SHA256withRSA", "-validity", "3650",
                "-dname", "CN=" + cn + ", O=Stand-in server", "-ext", "SAN=" + san,
                "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "stand-in", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        run(keytool, "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", truststore.toString(), "-storepass", PASSWORD);
        Files.write(record, wanted.getBytes(StandardCharsets.UTF_8));
        System.out.println("stand-in server: made " + keystore + " and " + truststore + " for " + hosts.size() + " hosts");
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", command) + "\n" + output);
        }
    }
}
