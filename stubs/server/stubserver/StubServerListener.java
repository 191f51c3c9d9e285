/*
 * Part of the stand-in server for the app's web API and OSS store (see README): starts the server
 * in a process of its own before the tests of a `mvn test` run, and stops it after them. (In the
 * tests' own JVM, the security provider that Robolectric installs breaks the JDK's TLS server.)
 */
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class StubServerListener extends RunListener {
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                StubServer.class.getName(), System.getProperty("jdk.net.hosts.file"),
                System.getProperty("stub.keystore"), System.getProperty("stub.data"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("stand-in server running")) {
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
        Thread echo = new Thread(() -> out.lines().forEach(System.out::println));
        echo.setDaemon(true);
        echo.start();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.destroy();
        }
    }
}
