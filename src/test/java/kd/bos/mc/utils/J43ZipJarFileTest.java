/*
 * Runs the project's zip, jar, copy and XML helpers on a small tree built by sourceTree (a.txt
 * holding alpha, lib/b.txt holding beta) inside a JUnit temporary directory, and checks each
 * result by reading the files back as UTF-8 text. It also expects unzip to refuse an entry that
 * climbs out of its target, and a filter chain to refuse an entry declaring 4 GiB, both with
 * KDException.
 */
package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDException;
import kd.bos.mc.filter.FileSizeFilter;
import kd.bos.mc.filter.NameFilter;
import kd.bos.mc.filter.ZipFileFilterChain;

import org.apache.tools.zip.ZipEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J43ZipJarFileTest {

    @TempDir
    Path tmp;

    @Test
    void zipAndJarRoundTrips() throws Exception {
        File src = sourceTree("patch");

        String zip = tmp.resolve("patch.zip").toString();
        ZipUtils.zip(src, zip, true, true, true);
        ZipUtils.unzip(new File(zip), tmp.resolve("unzipped").toString(), true);
        // Both files are expected two folders named patch below unzipped, so with these flags the
        // round trip nests the tree twice under the source folder's name.
        assertEquals("alpha", read(tmp.resolve("unzipped/patch/patch/a.txt")));
        assertEquals("beta", read(tmp.resolve("unzipped/patch/patch/lib/b.txt")));

        // Jarring has to come after the zip check: jar with false is expected to delete src, which
        // the zip step still reads.
        String jar = tmp.resolve("patch.jar").toString();
        JarUtils.jar(src, jar, false);
        assertFalse(src.exists());
        // Unlike the zip round trip, the unjarred files sit directly under the target with no
        // folder prefix.
        JarUtils.unJar(new File(jar), tmp.resolve("unjarred").toString());
        assertEquals("alpha", read(tmp.resolve("unjarred/a.txt")));
        assertEquals("beta", read(tmp.resolve("unjarred/lib/b.txt")));
    }

    @Test
    void zipEntryLeavingTheTargetOrTooBigIsRefused() throws Exception {
        File evil = tmp.resolve("evil.zip").toFile();
        // Closing the ZipOutputStream writes the archive's central directory before unzip reads
        // the file; without it the archive would be incomplete.
        try (OutputStream os = Files.newOutputStream(evil.toPath()); ZipOutputStream out = new ZipOutputStream(os)) {
            out.putNextEntry(new java.util.zip.ZipEntry("docs/../../escaped.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // Resolved against tmp/out/in, docs/../../escaped.txt becomes tmp/out/escaped.txt, one
        // level outside the target.
        Path target = tmp.resolve("out/in");
        assertThrows(KDException.class, () -> ZipUtils.unzip(evil, target.toString(), false));
        assertFalse(Files.exists(tmp.resolve("escaped.txt")));

        ZipEntry big = new ZipEntry("big.bin");
        // 0x100000000 is 4,294,967,296 bytes, one above the largest unsigned 32-bit value.
        big.setSize(0x100000000L);
        ZipFileFilterChain chain = new ZipFileFilterChain(big);
        chain.add(new NameFilter());
        chain.add(new FileSizeFilter());
        assertThrows(KDException.class, chain::doFilter);
    }

    @Test
    void filesAreCopiedListedAndXmlRead() throws Exception {
        File src = sourceTree("copy");
        String des = tmp.resolve("copied.txt").toString();
        FileUtils.copy(new File(src, "a.txt").getPath(), des);
        assertEquals("alpha", read(Path.of(des)));
        // src has two direct children (a.txt and lib) and two files in all, so a count of 2 alone
        // does not show whether listFile recurses.
        assertEquals(2, FileUtils.listFile(src).length);
        assertEquals("patch", SAXReaderUtils.read("a.xml", "<kdpkgs><patch ver=\"1\"/></kdpkgs>").getRootElement()
                .element("patch").getName());
        // A root tag that is never closed is expected to give null rather than an exception.
        assertNull(SAXReaderUtils.read("b.xml", "<kdpkgs>"));
    }

    private File sourceTree(String name) throws Exception {
        Path dir = tmp.resolve(name);
        Files.createDirectories(dir.resolve("lib"));
        Files.write(dir.resolve("a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("lib/b.txt"), "beta".getBytes(StandardCharsets.UTF_8));
        return dir.toFile();
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
