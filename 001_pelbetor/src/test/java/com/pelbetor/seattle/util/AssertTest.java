/*
 * Tests Assert's failure message, the text ExceptionUtil builds from chained exceptions, and its
 * search for the calling stack frame.
 */
package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.pelbetor.seattle.exception.ChainedException;
import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.StackTraceElement;

/** Assertions and exceptions. */
public class AssertTest {
    @Test
    public void failedAssertionCarriesMessage() {
        Assert.assertTrue("fine", true);
        Assert.assertEquals("same", "abc", "abc");
        try {
            // The casts pick the Object overload; the expected message puts the label first and
            // quotes both values.
            Assert.assertEquals("count", (Object) 3, (Object) 4);
            fail();
        } catch (AssertionFailedError e) {
            assertEquals("count expected:'3' but was:'4'", e.getMessage());
        }
    }

    @Test
    public void stackTraceTextKeepsTheCause() {
        ChainedException e = new ChainedException("outer", new IOException("disk gone"));
        assertEquals("com.pelbetor.seattle.exception.ChainedException: outer", ExceptionUtil.getMessagePlusClassname(e));
        assertTrue(ExceptionUtil.getStackTrace(e).contains("java.io.IOException: disk gone"));
        // Without the message, the trace begins at its first frame: a line separator, then a tab
        // and "at ".
        assertTrue(ExceptionUtil.getStackTraceMinusMessage(e).startsWith(System.lineSeparator() + "\tat "));
    }

    /** A caller without a package has the empty package name and is passed over for its caller. */
    @Test
    public void callerWithoutPackage() throws Exception {
        // A class in the unnamed package can't be imported from a named one, so it is loaded by
        // name through reflection.
        Callable<?> caller = (Callable<?>) Class.forName("PackagelessCaller").getDeclaredConstructor().newInstance();
        StackTraceElement element = (StackTraceElement) caller.call();
        // The caller's empty package name is passed over, so the frame found is this test's own.
        assertEquals(getClass().getName(), element.getClassName());
    }

    @Test
    public void causeTracePrintedOnce() {
        String trace = ExceptionUtil.getStackTrace(new ChainedException("outer", new IOException("disk gone")));
        // The first and last index match only if the cause's message occurs once in the whole
        // trace.
        assertEquals(trace.indexOf("disk gone"), trace.lastIndexOf("disk gone"));
    }
}
