/*
 * Runs Enhancer2.main with its standard output captured, enhancing the enhtest classes found next
 * to this test class into a temporary folder, then loads the output in a class loader that sees
 * only that folder and the JDO API jar. The tests check that a class listed in the metadata
 * becomes PersistenceCapable and still works, that a class outside the metadata only has its field
 * accesses rewritten, that input classes are left unchanged when -d is given, and how bad
 * arguments, an unsupported class file, a wildcard matching a folder and a jar input are reported.
 * The printed output is the only result the tests inspect apart from the class files.
 */
package com.fenvedex.enhancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.jdo.spi.PersistenceCapable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line enhancer on the enhtest classes compiled by the build (Item is named in
 * enhtest/package.jdo, ItemUser in no metadata) and loads the output in a fresh class loader.
 */
public class EnhancerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even when main
     * throws; the buffer holds everything main printed.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Enhancer2.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    private File enhanceToTemp() throws Exception {
        // The folder this test class was loaded from, which also holds the compiled enhtest
        // classes and enhtest/package.jdo.
        File in = new File(EnhancerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File out = tmp.newFolder("out");
        byte[] before = Files.readAllBytes(new File(in, "enhtest/Item.class").toPath());
        // -cp is where classes are read, -d where enhanced classes are written, and "enhtest.*"
        // names every class of the package.
        run("-noverbose", "-cp", in.getPath(), "-d", out.getPath(), "enhtest.*");
        // -d leaves the input alone
        assertArrayEquals(before, Files.readAllBytes(new File(in, "enhtest/Item.class").toPath()));
        return out;
    }

    private static ClassLoader loaderOf(File dir) throws Exception {
        URL jdo = PersistenceCapable.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent keeps the unenhanced classes on the test classpath out of sight, so
        // enhtest classes come from the output folder and PersistenceCapable from the JDO jar,
        // both in this one loader.
        return new URLClassLoader(new URL[] { dir.toURI().toURL(), jdo }, null);
    }

    @Test
    public void enhancesClassNamedInMetadata() throws Exception {
        ClassLoader loader = loaderOf(enhanceToTemp());
        // PersistenceCapable is loaded again through the new loader, since the test's own Class
        // object is a different class to it.
        Class pc = loader.loadClass(PersistenceCapable.class.getName());
        Class item = Class.forName("enhtest.Item", true, loader);
        assertTrue(pc.isAssignableFrom(item));
        Object o = item.newInstance();
        item.getMethod("set", String.class, int.class).invoke(o, "a", 3);
        // toString gives name:value, so set("a", 3) gives "a:3".
        assertEquals("a:3", o.toString());
    }

    @Test
    public void classWithoutMetadataGetsOnlyFieldAccessRewritten() throws Exception {
        File out = enhanceToTemp();
        ClassLoader loader = loaderOf(out);
        Class user = Class.forName("enhtest.ItemUser", true, loader);
        assertFalse(loader.loadClass(PersistenceCapable.class.getName()).isAssignableFrom(user));
        // ISO-8859-1 maps each byte to one char, so names in the class file can be searched as
        // text.
        String bytes = new String(Files.readAllBytes(new File(out, "enhtest/ItemUser.class").toPath()), "ISO-8859-1");
        assertTrue(bytes.contains("jdoSetname") && bytes.contains("jdoGetname"));
        Object item = loader.loadClass("enhtest.Item").newInstance();
        // rename is static, hence the null target; it returns the new name and changes the item
        // through the rewritten access, so toString then gives "b:0".
        assertEquals("b", user.getMethod("rename", item.getClass(), String.class).invoke(null, item, "b"));
        assertEquals("b:0", item.toString());
    }

    @Test
    public void badArgumentsGiveUsageOrMessage() {
        // With no arguments main prints its usage text.
        assertTrue(run().contains("Usage: java com.fenvedex.Enhancer"));
        assertTrue(run("-bogus").contains("Unknown option - '-bogus'."));
        assertTrue(run("-d").contains("Argument is missing for the '-d' option."));
        assertTrue(run("no/such/File.class").contains("has not been found"));
    }

    @Test
    public void unsupportedClassFileGivesEnhancerError() throws Exception {
        File in = new File(EnhancerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The class file holds a constant pool entry with tag 18, which the enhancer reports in
        // its output as an error.
        String out = run("-d", tmp.newFolder().getPath(), new File(in, "enhtest/lambda/WithLambda.class").getPath());
        assertTrue(out, out.contains("Enhancer Error] Unsupported constant pool tag 18"));
    }

    @Test
    public void wildcardSkipsMatchingDirectories() throws Exception {
        File in = new File(EnhancerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File out = tmp.newFolder("out");
        // enhtest/* also matches the folder enhtest/lambda
        String msg = run("-noverbose", "-cp", in.getPath(), "-d", out.getPath(), new File(in, "enhtest").getPath() + File.separator + "*");
        assertFalse(msg, msg.contains("Error"));
        assertTrue(new File(out, "enhtest/Item.class").exists());
    }

    @Test
    public void enhancesPackageFromJarWithDirectoryEntry() throws Exception {
        File in = new File(EnhancerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(tmp.getRoot(), "e.jar");
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jar));
        // The directory entry is written first; the jar holds only the two class files, and
        // package.jdo is given as a file argument.
        zip.putNextEntry(new java.util.zip.ZipEntry("enhtest/"));
        for (String name : new String[] { "Item.class", "ItemUser.class" }) {
            zip.putNextEntry(new java.util.zip.ZipEntry("enhtest/" + name));
            zip.write(Files.readAllBytes(new File(in, "enhtest/" + name).toPath()));
        }
        zip.close();
        File out = tmp.newFolder("out");
        String msg = run("-noverbose", "-cp", jar.getPath(), "-d", out.getPath(),
            new File(in, "enhtest/package.jdo").getPath(), "enhtest.*");
        assertFalse(msg, msg.contains("Error"));
        assertTrue(new File(out, "enhtest/Item.class").exists());
    }
}
