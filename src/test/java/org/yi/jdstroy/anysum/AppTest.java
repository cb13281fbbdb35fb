/*
 * Tests App.main as a command-line checksum tool by capturing what it prints to standard output.
 * Each test writes files under a temporary folder, calls main with arguments and compares the
 * printed lines, each a hex digest followed by " *" and the bare file name without its directory.
 * The capture stream is installed before every test and the real stream restored after it, so
 * output never leaks between tests.
 */
package org.yi.jdstroy.anysum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {

    /**
     * Expected digests of the content "abc" (and of empty content for MD5_EMPTY), as the tests
     * below use them.
     */
    private static final String SHA512_ABC = "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
            + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f";
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";
    private static final String MD5_EMPTY = "d41d8cd98f00b204e9800998ecf8427e";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @Before
    public void captureOut() {
        original = System.out;
        // Autoflush is on so every line main prints reaches the buffer before printed() reads it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(original);
    }

    private String file(String path, String content) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates missing parent directories so nested paths such as "dir/sub/two.txt" can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String printed() {
        // Platform line separators become "\n", so the expected strings hold on any operating
        // system.
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @Test
    public void defaultIsSha512InArgumentOrder() throws Exception {
        App.main(new String[] {file("b.txt", "abc"), file("a.txt", "abc")});
        // b.txt comes first, showing that output follows argument order rather than sorted names.
        assertEquals(SHA512_ABC + " *b.txt\n" + SHA512_ABC + " *a.txt\n", printed());
    }

    @Test
    public void algorithmOptionSelectsDigest() throws Exception {
        String a = file("a.txt", "abc");
        App.main(new String[] {"-a", "MD5", a});
        App.main(new String[] {"--algorithm", "SHA-256", a});
        assertEquals(MD5_ABC + " *a.txt\n"
                + "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad *a.txt\n", printed());
    }

    @Test
    public void directoryIsWalkedRecursively() throws Exception {
        file("dir/one.txt", "abc");
        file("dir/sub/two.txt", "");
        file("dir/sub/three.txt", "abc");
        App.main(new String[] {"-a", "MD5", new File(folder.getRoot(), "dir").getPath()});
        // Compared as sets because the order in which the directory walk visits files is not
        // fixed.
        assertEquals(new HashSet<String>(Arrays.asList(MD5_ABC + " *one.txt", MD5_EMPTY + " *two.txt",
                MD5_ABC + " *three.txt")), new HashSet<String>(Arrays.asList(printed().split("\n"))));
    }

    @Test
    public void helpPrintsUsageAndHashesNothing() throws Exception {
        App.main(new String[] {"-h", file("a.txt", "abc")});
        String help = printed();
        assertTrue(help.contains("-a,--algorithm <arg>") && help.contains("-h,--help"));
        // No digest line appears, so with -h the file argument is never hashed.
        assertFalse(help.contains("a.txt"));
    }

    @Test
    public void errorPaths() throws Exception {
        String a = file("a.txt", "abc");
        App.main(new String[] {"-a", "NOPE", a});
        App.main(new String[] {"-x", a});
        // An unknown algorithm or option prints nothing to standard output and does not throw.
        assertEquals("", printed());

        String missing = new File(folder.getRoot(), "missing").getPath();
        // The missing file stops processing, so a.txt is printed but b.txt never is.
        assertThrows(FileNotFoundException.class, () -> App.main(new String[] {a, missing, file("b.txt", "")}));
        assertEquals(SHA512_ABC + " *a.txt\n", printed());
    }
}
