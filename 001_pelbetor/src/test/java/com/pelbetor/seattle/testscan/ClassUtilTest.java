package com.pelbetor.seattle.testscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.pelbetor.seattle.util.ClassUtil;
import com.pelbetor.seattle.util.io.BeaconUtil;
import com.pelbetor.seattle.util.io.FileUtil;
import com.pelbetor.seattle.util.io.ResourceUtil;
import com.pelbetor.seattle.util.io.StreamUtil;

/** Reflection; the test classes lie in a folder named "test classes". */
public class ClassUtilTest {
    interface Shape {
    }

    static class Square implements Shape {
    }

    static class Circle implements Shape {
    }

    @Test
    public void findsAssignableClassesInFolderWithSpace() {
        assertTrue(Shape.class.getResource("ClassUtilTest.class").getPath().contains("test%20classes"));
        assertEquals(new HashSet<Class>(Arrays.asList(Square.class, Circle.class)),
                ClassUtil.getAssignableClasses(Shape.class, "com.pelbetor.seattle.testscan"));
    }

    /** A resource asked for by its name alone is found on the classpath. */
    @Test
    public void resourceByNameAloneFoundOnClasspath() throws Exception {
        String name = "/com/pelbetor/seattle/util/io/sample.txt.Z"; // under "test classes"
        assertTrue(ResourceUtil.readResource(name).length() > 0);
        StreamUtil.getInputStreamFromResource(name).close();
        assertTrue(FileUtil.getFileFromResource(name).isFile());
    }

    /** The files beside a class in that folder are listed and read. */
    @Test
    public void beaconFindsFilesInFolderWithSpace() throws Exception {
        assertTrue(BeaconUtil.getFileNames(ClassUtilTest.class).contains("ClassUtilTest.class"));
        assertTrue(BeaconUtil.readContents(ClassUtilTest.class, "ClassUtilTest.class").length() > 0);
    }
}
