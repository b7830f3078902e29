package progress.message.net.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Key stores made by keytool for the SSL tests: a self-signed pair per name, its certificate alone in a CA directory. */
public final class SslTestKeys {
    /**
     * One temporary directory shared by every name, created on first use.
     */
    private static Path dir;

    /** name.p12 (password changeit), made on first use. */
    public static synchronized File keyStore(String name) throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("ssltest");
            dir.toFile().deleteOnExit();
        }
        File ks = dir.resolve(name + ".p12").toFile();
        // An existing key store means its CA directory was made along with it.
        if (ks.exists()) return ks;
        File ca = dir.resolve(name + "-ca").toFile();
        ca.mkdir();
        // Uses keytool from the running JDK.
        String kt = System.getProperty("java.home") + "/bin/keytool";
        run(kt, "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + name,
            "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit");
        run(kt, "-exportcert", "-rfc", "-alias", name, "-keystore", ks.getPath(), "-storepass", "changeit",
            "-file", new File(ca, name + ".pem").getPath());
        for (File f : new File[] { ks, new File(ca, name + ".pem"), ca }) f.deleteOnExit();
        return ks;
    }

    /** The directory holding only name's certificate. */
    public static String caDir(String name) throws Exception {
        keyStore(name);
        return dir.resolve(name + "-ca").toString();
    }

    private static void run(String... cmd) throws Exception {
        // Merges stderr into stdout and requires keytool to exit with 0.
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
    }
}
