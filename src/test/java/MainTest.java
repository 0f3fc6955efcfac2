/*
 * Tests Main end to end by writing an Android manifest into a JUnit temporary folder, launching
 * Main in a separate JVM whose working directory is that folder, and asserting on its merged
 * output and on the files it leaves behind. run builds the java command from the running JVM's
 * home and classpath, readAll drains the child's output until end of stream, and write and read
 * move UTF-8 text in and out of the folder. The rule gives each test a fresh folder, so files
 * written in one test never reach another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main in a child JVM inside a temporary folder, as a user runs it in an app's folder.
 */
public class MainTest {

    /**
     * The manifest already holds the INTERNET permission, the push service (disabled) and a
     * receiver with a RECEIVE_MESSAGE action, so the tests can tell what Main reports as missing
     * from what it accepts as present.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.app\">\n"
            + "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
            + "  <application android:label=\"App\">\n"
            + "    <service android:name=\"com.xiaomi.push.service.XMPushService\" android:enabled=\"false\"/>\n"
            + "    <receiver android:name=\"com.example.app.DemoMessageReceiver\" android:exported=\"true\">\n"
            + "      <intent-filter><action android:name=\"com.xiaomi.mipush.RECEIVE_MESSAGE\"/></intent-filter>\n"
            + "    </receiver>\n"
            + "  </application>\n"
            + "</manifest>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every run must exit with status 0, including the error cases in the last test, or the
     * assertion fails with the captured output as its message.
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Main"));
        command.addAll(Arrays.asList(args));
        // Setting the working directory lets Main find AndroidManifest.xml by its bare name, and
        // merging stderr into stdout means one stream carries everything and can be read to the
        // end without a second pipe filling up.
        Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
        // Output is read fully before waitFor, because a child blocked on a full pipe would
        // otherwise never exit.
        String out = new String(readAll(process), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private static byte[] readAll(Process process) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop once the child closes its output.
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void checkReportsMissingElementsAndAttributesUnderTheManifestsPackage() throws Exception {
        write("AndroidManifest.xml", MANIFEST);
        String out = run();
        // Each finding is printed as its own line of a label and a fully qualified name.
        assertTrue(out, out.contains("Wrong Element: android.permission.VIBRATE\n"));
        assertTrue(out, out.contains("Wrong Element: com.example.app.permission.MIPUSH_RECEIVE\n"));
        assertTrue(out, out.contains("Wrong Attribute: com.xiaomi.push.service.XMPushService\n"));
        assertTrue(out, out.contains("Wrong Attribute: com.xiaomi.mipush.ERROR\n"));
        assertFalse(out, out.contains("Wrong Element: android.permission.INTERNET"));
        // The expected names are built from the manifest's own package, so no name under this
        // other prefix may appear.
        assertFalse(out, out.contains("com.xiaomi.mipushdemo"));
        assertFalse(out, out.contains("Check pass"));
        // Plain check mode must not write the edited copy.
        assertFalse(new File(folder.getRoot(), "edited_AndroidManifest.xml").exists());

        // without a package attribute the names take the build's applicationId placeholder
        write("AndroidManifest.xml", MANIFEST.replace(" package=\"com.example.app\"", ""));
        out = run();
        assertTrue(out, out.contains("Wrong Element: ${applicationId}.permission.MIPUSH_RECEIVE\n"));
    }

    @Test
    public void editFixesIntoACopyThatThenPassesTheCheck() throws Exception {
        write("AndroidManifest.xml", MANIFEST);
        String out = run("-edit");
        assertTrue(out, out.contains("FIX Element: com.example.app.permission.MIPUSH_RECEIVE\n"));
        assertTrue(out, out.contains("FIX Attribute: com.xiaomi.push.service.XMPushService\n"));
        assertTrue(out, out.contains(",  save as edited_AndroidManifest.xml\n"));
        // Edit mode leaves the input manifest byte for byte unchanged and writes its result to a
        // separate file.
        assertEquals(MANIFEST, read("AndroidManifest.xml"));

        String edited = read("edited_AndroidManifest.xml");
        assertTrue(edited, edited.contains("<permission android:name=\"com.example.app.permission.MIPUSH_RECEIVE\""
                + " android:protectionLevel=\"signature\"/>"));
        assertTrue(edited, edited.contains("android:name=\"com.xiaomi.push.service.XMPushService\" android:enabled=\"true\""
                + " android:process=\":pushservice\""));
        // the intent-filter already there is matched by its action, not inserted again
        assertEquals(edited, 1, edited.split("com.xiaomi.mipush.RECEIVE_MESSAGE", -1).length - 1);

        // Feeding the edited copy back as the manifest shows the edits are complete, since a clean
        // check prints only the pass line.
        write("AndroidManifest.xml", edited);
        assertEquals("Check pass. no error.\n", run());
    }

    @Test
    public void withoutAManifestItSaysSoAndStops() throws Exception {
        // With no manifest file at all, Main prints this line and still exits with status 0.
        assertEquals("Load manifest file error. \n", run());
        // Content that isn't XML gets the same message, in edit mode as well.
        write("AndroidManifest.xml", "not xml");
        assertEquals("Load manifest file error. \n", run("-edit"));
    }
}
