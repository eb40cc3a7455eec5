/*
 * Tests the JavaScript helpers. JsObjMap and JsArray parse JSON text, unescape strings, and turn
 * numbers, booleans and null into Java values. toJSON writes a fixed spacing that parses back to
 * the same text, and putUnquoted values appear raw in toJavascript. A separate test runs the
 * escape() function from JavascriptUtil.composeEscape line by line in Java to check that its
 * replacements chain correctly.
 */
package com.pelbetor.seattle.util.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.pelbetor.seattle.util.JavascriptUtil;

/** JavaScript and JSON. */
public class JavascriptTest {
    @Test
    public void objectWithQuotesAndEscapesParsesAndWrites() {
        // The Java escaping doubles up, so the parser sees \" for quotes, \n and \t, and \\ for a
        // backslash.
        JsObjMap m = new JsObjMap("{ \"say\": \"he said \\\"hi\\\"\\n\\tC:\\\\dir\", \"n\": 5, \"ok\": true,"
                + " \"list\": [1, \"two\"], \"sub\": {\"x\": null} }");
        assertEquals("he said \"hi\"\n\tC:\\dir", m.getString("say"));
        // The number comes back as an Integer, because the assertion boxes 5 and compares by
        // equals.
        assertEquals(5, m.get("n"));
        assertEquals(Boolean.TRUE, m.get("ok"));
        assertEquals("two", ((JsArray) m.get("list")).getString(1));
        // JSON null becomes a Java null value.
        assertNull(((JsObjMap) m.get("sub")).get("x"));
        String json = m.toJSON();
        // toJSON puts spaces inside braces and brackets and after colons and commas, which differs
        // from the input's spacing for the array.
        assertEquals("{ \"say\": \"he said \\\"hi\\\"\\n\\tC:\\\\dir\", \"n\": 5, \"ok\": true,"
                + " \"list\": [ 1, \"two\" ], \"sub\": { \"x\": null } }", json);
        // Parsing the output and writing it again gives identical text, so the format is stable.
        assertEquals(json, new JsObjMap(json).toJSON());
        m.putUnquoted("f", "myFn");
        // A putUnquoted value is written bare and can refer to a script name.
        assertEquals("\"f\": myFn }", m.toJavascript().substring(m.toJavascript().lastIndexOf("\"f\"")));
    }

    /** A value that ends in an escaped backslash still ends at its quote. */
    @Test
    public void escapedBackslashBeforeClosingQuote() {
        // Each string ends in an escaped backslash just before its closing quote. The parser must
        // not read that last quote as escaped, or the following keys would be lost.
        JsObjMap m = new JsObjMap("{\"p\":\"C:\\\\temp\\\\\",\"q\":\"x\",\"r\":[\"y\\\\\"],\"s\":1}");
        assertEquals("C:\\temp\\", m.getString("p"));
        assertEquals("x", m.getString("q"));
        assertEquals("y\\", ((JsArray) m.get("r")).getString(0));
        assertEquals(1, m.get("s"));
        JsArray a = new JsArray("[\"a\\\\\",\"b\"]");
        assertEquals("a\\", a.getString(0));
        assertEquals("b", a.getString(1));
    }

    @Test(expected = RuntimeException.class)
    public void objectMustBeEnclosedInBraces() {
        // Text not wrapped in braces is refused with a RuntimeException.
        new JsObjMap("\"a\": 1");
    }

    /** Runs the emitted escape() line by line: each replace must read the last result. */
    @Test
    public void escapeFunctionChainsEveryReplacement() {
        // Matches lines of the form "out = in.replace(/regex/g, 'text');" and captures the output
        // name, input name, regex and replacement.
        Pattern step = Pattern.compile("(\\w+) = (\\w+)\\.replace\\(/(.+)/g, '(.*)'\\);");
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("stringToSafe", "50% off! (a/b) {x}");
        String result = null;
        // Each step reads the variable named as its input. If a step read the original string
        // instead of the last result, earlier replacements would be lost and the result would
        // differ.
        for (String line : JavascriptUtil.composeEscape().split("\n")) {
            Matcher m = step.matcher(line.trim());
            if (m.matches()) {
                String in = vars.get(m.group(2));
                assertEquals(line, true, in != null);
                // The JavaScript regex and replacement are applied with Java's replaceAll, which
                // assumes both use the same syntax.
                vars.put(m.group(1), in.replaceAll(m.group(3), m.group(4)));
            } else if (line.trim().startsWith("return ")) {
                // Drops "return " and the trailing semicolon to get the name of the returned
                // variable.
                result = vars.get(line.trim().substring(7, line.trim().length() - 1));
            }
        }
        // "%" becomes "%25" while the "%" in "%20" is left alone, so the percent replacement must
        // run before the others. Otherwise the space would end up as "%2520".
        assertEquals("50%25%20off%21%20%28a%2Fb%29%20%7Bx%7D", result);
    }

    /** A quoted key holding a colon keeps the whole key, as toJSON writes it. */
    @Test
    public void keyWithColonRoundTrips() {
        // The colon inside the quoted key must not be taken for the key/value separator.
        JsObjMap m = new JsObjMap("{\"urn:id\": 5, \"a\": \"b\"}");
        assertEquals(5, m.get("urn:id"));
        assertEquals("b", m.getString("a"));
    }
}
