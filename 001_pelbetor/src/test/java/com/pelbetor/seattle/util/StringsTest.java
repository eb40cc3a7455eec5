package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Strings, numbers and printf formatting. */
public class StringsTest {
    @Test
    public void sprintfFormatsEachConversion() {
        assertEquals("[ab   |  042|3.14|x]", Format.sprintf("[%-5s|%5.3d|%.2f|%c]", "ab", 42, 3.14159, 'x'));
    }

    @Test
    public void precisionCutsStringAlsoWithWidth() {
        assertEquals("       abc", Format.sprintf("%10.3s", "abcdef"));
        assertEquals("abcde", Format.sprintf("%3.5s", "abcdef"));
        assertEquals("abc", Format.sprintf("%.3s", "abcdef"));
    }

    @Test
    public void zeroPaddingCountsTheSign() {
        assertEquals("-0042 +0042", Format.sprintf("%05d %+05d", -42, 42));
    }

    @Test
    public void precisionAloneKeepsTheLeadingZero() {
        assertEquals("0.50 -0.25", Format.sprintf("%.2f %.2f", 0.5, -0.25));
    }

    @Test
    public void paragraphKeepsALastLineOfFullWidth() {
        assertEquals("aa" + StringUtil.newLine + "bbb", StringUtil.toParagraph("aa bbb", 3));
    }

    @Test
    public void replaceTakesMatchesLeftToRight() {
        assertEquals("ba", StringUtil.replace("aaa", "aa", "b"));
        assertEquals("a+b+c", StringUtil.replace("a-b-c", "-", "+"));
        assertEquals("-a-b-", StringUtil.replace("ab", "", "-"));
    }

    @Test
    public void joinKeepsDelimiterAfterNullOrEmpty() {
        assertEquals(",b", StringUtil.join(new String[] {null, "b"}, ","));
        assertEquals(",,c", StringUtil.join(Arrays.asList("", null, "c"), ","));
    }

    @Test
    public void removeControlCharactersKeepsPrintableAscii() {
        assertEquals("hello world\tok\n", StringUtil.removeControlCharactersAndNonASCII("hello\u0001 world\tok\n\u00e9"));
    }

    @Test
    public void formatInstanceReused() {
        Format f = new Format("%d-%s", 5, "x");
        assertEquals("5-x", f.sprintf());
        assertEquals("5-x", f.sprintf());
    }

    @Test
    public void paragraphOfEmptyTextAndOfTextOneCharTooLong() {
        assertEquals("", StringUtil.toParagraph("", 5));
        assertEquals("abc" + StringUtil.newLine + "de", StringUtil.toParagraph("abc de", 5));
    }
}
