/*
 * Checks the jar cleanup program end to end by launching it as a child JVM against a throwaway
 * installation tree. tools() lays out that tree under the JUnit temp folder and returns its tools/
 * folder, and run() starts LibsCleanup there and captures its exit code and merged output. The
 * tests compare exit codes, printed lines and which jar files remain. failuresExitWith255 reuses
 * one tree for several runs, so each of its steps depends on what the earlier runs changed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program as its users do: a separate java process working in an installation's tools/ folder. */
public class LibsCleanupTest {

    @TempDir
    Path install;

    /**
     * Jars the run is expected to delete and report as DONE, given as paths relative to the
     * installation root.
     */
    static final String[] LISTED = {
        "auth-service/WEB-INF/lib/commons-lang-2.4.jar",
        "client/lib/xstream-1.4.19.jar",
    };
    /**
     * Differs from a listed jar only in version, so the test can check that a near-miss name
     * survives.
     */
    static final String UNLISTED = "client/lib/xstream-1.4.20.jar";

    private Path tools() throws IOException {
        Path tools = Files.createDirectories(install.resolve("tools"));
        // install.dir is the relative "..", which the expected output quotes back; branding and
        // the three version parts reappear as "Acme Scan version 3.1.4".
        Files.writeString(tools.resolve("installation.properties"), "install.dir=..\nbranding=Acme Scan\n");
        Files.writeString(install.resolve("version.properties"),
                "scanapp.version.major=3\nscanapp.version.minor=1\nscanapp.version.patch=4\n");
        for (String jar : new String[] {LISTED[0], LISTED[1], UNLISTED}) {
            Path p = install.resolve(jar);
            Files.createDirectories(p.getParent());
            Files.writeString(p, "jar");
        }
        return tools;
    }

    /** Runs LibsCleanup in dir; returns its exit code followed by everything it printed. */
    private String[] run(Path dir) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Finds the classes folder or jar holding LibsCleanup so the child JVM gets the same class
        // path.
        String classes = new File(LibsCleanup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(java, "-cp", classes, "LibsCleanup")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe buffer cannot stall the child
        // while the parent waits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    void deletesListedJarsAndKeepsOthers() throws Exception {
        String[] r = run(tools());
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Found Acme Scan version 3.1.4 in \"..\""), r[1]);
        for (String jar : LISTED) {
            assertFalse(Files.exists(install.resolve(jar)), jar);
            assertTrue(r[1].contains(jar + " ... DONE"), r[1]);
        }
        // xmlsec-2.0.10.jar is never created, so this checks that a missing jar is reported while
        // the run still exits 0.
        assertTrue(r[1].contains("xmlsec-2.0.10.jar ... NOT FOUND"), r[1]);
        assertTrue(Files.exists(install.resolve(UNLISTED)));
    }

    @Test
    void failuresExitWith255() throws Exception {
        Path tools = tools();
        // The first run deletes the listed jars, so the second one finds nothing to remove.
        run(tools);
        String[] again = run(tools);
        assertEquals("255", again[0], again[1]);
        assertTrue(again[1].contains("Execution failed: No files to delete, exiting."), again[1]);

        // a/b has no installation.properties, so the run cannot find its settings.
        Path empty = Files.createDirectories(install.resolve("a/b"));
        String[] none = run(empty);
        assertEquals("255", none[0], none[1]);
        assertTrue(none[1].contains("Execution failed: Cannot find \"installation.properties\" file."), none[1]);

        // Overwrites the settings so install.dir points at a folder that was never created.
        Files.writeString(tools.resolve("installation.properties"), "install.dir=../missing\n");
        String[] noRoot = run(tools);
        assertEquals("255", noRoot[0], noRoot[1]);
        assertTrue(noRoot[1].contains("Execution failed: Installation dir "), noRoot[1]);
        assertTrue(noRoot[1].contains("missing does not exist"), noRoot[1]);
    }
}
