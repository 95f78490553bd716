/*
 * Runs the launcher Main as a separate JVM against a local HTTP server that serves generated jars
 * under chosen Last-Modified dates. It then checks the cached jar, the Preferences file and the
 * marker files the served jar leaves when started. Each launch sets body and lastModified, which
 * the server thread reads. After each test the cached jar and its .tmp and .ran siblings are
 * deleted, so every test starts from an empty cache.
 */
package jumpstart;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.io.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.jar.*;
import javax.swing.Timer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
    /** The served jars' main class: leaves a mark at -Dmark, or beside the jar. */
    public static class Mark
    {
        public static void main(String[] args) throws Exception
        {
            // When started as java -jar, the class path is just the jar, so the marker records
            // which jar ran and by default is written at that jar's path plus .ran.
            String jar = System.getProperty("java.class.path");
            Files.write(new File(System.getProperty("mark", jar + ".ran")).toPath(), jar.getBytes());
        }
    }

    /**
     * Where the launcher is expected to cache the jar: a JumpStart folder at the root of the drive
     * named by java.home's first character, e.g. C:\JumpStart\jumpstart-test.jar.
     */
    private static final File CACHED = new File(System.getProperty("java.home").substring(0, 1) + ":\\JumpStart\\jumpstart-test.jar");
    private static String url;
    /**
     * Volatile because the server's handler thread reads what launch writes.
     */
    private static volatile byte[] body;
    private static volatile long lastModified;
    /**
     * Both values are whole seconds, so they survive the second-precision Last-Modified header and
     * reappear unchanged as recorded values; NEW is later than OLD.
     */
    private static final long OLD = 1700000000000L;
    private static final long NEW = 1800000000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 takes any free port, and url is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/jumpstart-test.jar";
    }

    @After
    public void removeJar()
    {
        // Deletes the cached jar, a .tmp sibling, and the default marker Mark writes when no
        // -Dmark is given.
        for (String suffix : new String[] {"", ".tmp", ".ran"})
        {
            new File(CACHED.getPath() + suffix).delete();
        }
    }

    private static byte[] jar(String version) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Mark.class.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest))
        {
            out.putNextEntry(new JarEntry("jumpstart/MainTest$Mark.class"));
            out.write(MainTest.class.getResourceAsStream("MainTest$Mark.class").readAllBytes());
            // An empty entry named after the version makes the v1 and v2 jars differ in bytes
            // while both run the same Mark class.
            out.putNextEntry(new JarEntry(version));
        }
        return bytes.toByteArray();
    }

    /** Serves the body under the date, runs the launcher as Windows would start it and answers its Preferences. */
    private String launch(byte[] served, long date, String... args) throws Exception
    {
        body = served;
        lastModified = date;
        // Main runs from target/classes with Preferences rooted in the per-test temporary folder,
        // so recorded dates never touch the real user store and start empty in each test.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.util.prefs.userRoot=" + tmp.getRoot(), "-cp", "target/classes", "jumpstart.Main"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        String stubs = new File("stubs").getAbsolutePath();
        // The stubs directory goes ahead of the normal PATH and data directories, so programs and
        // data the launcher looks up by name are found there first.
        builder.environment().put("PATH", stubs + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("XDG_DATA_DIRS", stubs + File.pathSeparator + "/usr/share");
        Process process = builder.start();
        assertTrue("the launcher hangs", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        File prefs = new File(tmp.getRoot(), ".java/.userPrefs/JumpStart/prefs.xml");
        return prefs.exists() ? new String(Files.readAllBytes(prefs.toPath())) : "";
    }

    private static void awaitFile(File file) throws Exception
    {
        // Polls for up to 20 s (200 × 100 ms), because the jar is started by another process that
        // may write its marker after the launcher has exited.
        for (int i = 0; i < 200 && !file.exists(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(file + " was not made", file.exists());
    }

    @Test
    public void startWithOptionsDownloadsRecordsAndRunsThroughJavaw() throws Exception
    {
        File mark = new File(tmp.getRoot(), "mark");
        byte[] jar = jar("v1");
        // The URL comes first and the JVM options follow; the prefs record the jar's file name
        // with the served date in milliseconds.
        String prefs = launch(jar, OLD, url, "-Dmark=" + mark, "-Xmx64m");
        assertArrayEquals(jar, Files.readAllBytes(CACHED.toPath()));
        assertTrue(prefs, prefs.contains("key=\"jumpstart-test.jar\" value=\"1700000000000\""));
        awaitFile(mark);
    }

    @Test
    public void startWithoutOptionsOpensTheJarThroughItsAssociation() throws Exception
    {
        launch(jar("v1"), OLD, url);
        awaitFile(new File(CACHED.getPath() + ".ran"));
    }

    @Test
    public void noArgumentsForgetsTheRecordedDates() throws Exception
    {
        assertTrue(launch(jar("v1"), OLD, url, "-Dmark=" + tmp.newFile()).contains("jumpstart-test.jar"));
        assertEquals("", launch(null, 0));
    }

    @Test
    public void onlyAJarUnderANewDateReplacesTheCachedOne() throws Exception
    {
        String mark = "-Dmark=" + new File(tmp.getRoot(), "mark");
        byte[] first = jar("v1");
        byte[] second = jar("v2");
        launch(first, OLD, url, mark);

        launch(second, OLD, url, mark);
        assertArrayEquals("same date: nothing is downloaded", first, Files.readAllBytes(CACHED.toPath()));

        // A newer date with a body that is not a jar keeps the old jar and the old recorded date.
        String prefs = launch("<html>Not found</html>".getBytes(), NEW, url, mark);
        assertArrayEquals("not a jar: not kept", first, Files.readAllBytes(CACHED.toPath()));
        assertTrue(prefs, prefs.contains("value=\"1700000000000\""));

        prefs = launch(second, NEW, url, mark);
        assertArrayEquals(second, Files.readAllBytes(CACHED.toPath()));
        assertTrue(prefs, prefs.contains("value=\"1800000000000\""));
    }

    @Test
    public void ensureJava8RefusesJavaOlderThan8() throws Exception
    {
        Method ensureJava8 = Main.class.getDeclaredMethod("ensureJava8");
        // ensureJava8 is private and static, so it is invoked reflectively with a null receiver.
        ensureJava8.setAccessible(true);
        assertTrue((Boolean) ensureJava8.invoke(null));
        String version = System.getProperty("java.version");
        // Closes the upgrade message, and the error shown when no browser opens the download page
        Timer closer = new Timer(200, e -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        closer.start();
        try
        {
            // An old-style 1.x version string makes the check fail; the real version is restored
            // afterwards.
            System.setProperty("java.version", "1.7.0_80");
            assertFalse((Boolean) ensureJava8.invoke(null));
        }
        finally
        {
            System.setProperty("java.version", version);
            closer.stop();
        }
    }
}
