/*
 * Part of the stand-in for the app's backend (see StubServer): the server's self-signed certificate
 * for every host name the app's URLs use, made with the JDK's keytool on first start and kept in a
 * key store file, plus the trust store file (the JDK's CA certificates and this certificate) that the
 * app's JVM names with -Djavax.net.ssl.trustStore. The build makes both in target/tls (main below), so
 * that the trust store is there before a test JVM starts; a start with them in place reuses them.
 */
package stubserver;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public final class Tls {
    static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALIAS = "stub-server";

    /** The trust store file: the JVM's javax.net.ssl.trustStore, else one in the server's folder. */
    final Path trustStore;
    final SSLContext context;

    Tls(List<String> hosts) throws Exception {
        this(hosts, System.getProperty("javax.net.ssl.trustStore"));
    }

    private Tls(List<String> hosts, String named) throws Exception {
        Path dir = Paths.get(System.getProperty("stubserver.dir",
                named != null ? Paths.get(named).toAbsolutePath().getParent().toString()
                        : System.getProperty("java.io.tmpdir") + File.separator + "stub-server"));
        Files.createDirectories(dir);
        trustStore = named != null ? Paths.get(named).toAbsolutePath() : dir.resolve("truststore.jks");
        Path keyFile = dir.resolve("stub-server-" + Integer.toHexString(hosts.hashCode()) + ".p12");
        if (!Files.exists(keyFile)) makeKey(keyFile, hosts);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyFile)) {
            keys.load(in, PASSWORD);
        }
        writeTrustStore(keys.getCertificate(ALIAS));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
    }

    /** Makes the key store and the trust store file named by the argument (the build runs this). */
    public static void main(String[] args) throws Exception {
        List<String> hosts = new ArrayList<>(StubServer.API_HOSTS);
        hosts.addAll(StubServer.SOCKET_HOSTS);
        System.out.println("[stub-server] trust store " + new Tls(hosts, args[0]).trustStore);
    }

    private static void makeKey(Path keyFile, List<String> hosts) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,ip:127.0.0.2,dns:localhost");
        for (String h : hosts) san.append(",dns:").append(h);
        Path tmp = Files.createTempFile(keyFile.getParent(), "key", ".p12");
        Files.delete(tmp);
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = new ArrayList<>(List.of(Files.exists(keytool) ? keytool.toString() : "keytool",
                "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stub-server", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", tmp.toString(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        try {
            Files.move(tmp, keyFile, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.FileAlreadyExistsException raced) {
            Files.deleteIfExists(tmp);
        }
    }

    private void writeTrustStore(Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        boolean loaded = false;
        if (Files.exists(trustStore)) {
            try (InputStream in = Files.newInputStream(trustStore)) {
                trust.load(in, PASSWORD);
                if (cert.equals(trust.getCertificate(ALIAS))) return;
                loaded = true;
            } catch (Exception unreadable) {
                trust = KeyStore.getInstance("JKS");
            }
        }
        if (!loaded) {
            trust.load(null, PASSWORD);
            Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
            if (Files.exists(cacerts)) {
                KeyStore system = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = Files.newInputStream(cacerts)) {
                    system.load(in, null);
                }
                for (String a : java.util.Collections.list(system.aliases())) {
                    if (system.isCertificateEntry(a)) trust.setCertificateEntry(a, system.getCertificate(a));
                }
            }
        }
        trust.setCertificateEntry(ALIAS, cert);
        Files.createDirectories(trustStore.getParent());
        Path tmp = Files.createTempFile(trustStore.getParent(), "trust", ".jks");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            trust.store(out, PASSWORD);
        }
        tmp.toFile().setReadable(true, false);
        Files.move(tmp, trustStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
