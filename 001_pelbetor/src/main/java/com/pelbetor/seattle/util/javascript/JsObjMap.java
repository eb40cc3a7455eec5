package com.pelbetor.seattle.util.javascript;

import com.pelbetor.seattle.util.AmgnOrderedMap;
import com.pelbetor.seattle.util.StringUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map of string keys to values parsed from or rendered as JSON object text. Values stored through
 * putUnquoted are written without quotes by toJavascript.
 */
public class JsObjMap extends AmgnOrderedMap<String, Object>
        implements JsCollection
{
    /**
     * Captures a quoted key whole, or else the shortest run up to the first ':', without trailing
     * whitespace, so the key may still carry its quotes. For "\"id\" : 5" searched from 0,
     * group(1) is "\"id\"" and end() is 6, just past the colon.
     */
    private static final Pattern KEY_PATTERN =
            Pattern.compile("(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|.+?)\\s*:");
    /**
     * Only ',' and '}' end a value here. A ']' can occur only inside nested arrays, which are
     * consumed whole.
     */
    private static final Pattern UNQUOTED_VALUE_PATTERN =
            Pattern.compile("(.+?)\\s*[,}]");

    /**
     * Keys whose values toJavascript writes raw. The set is null until the first putUnquoted. Only
     * remove() takes keys out, so a plain put() on such a key leaves it marked.
     */
    private Set<String>     mUnquotedValueKeys;


    public JsObjMap()
    {
    } // End of the constructor method


    /**
     * Throws RuntimeException unless the trimmed text is enclosed in '{' and '}'. It also throws
     * when no colon follows a key, or when a nested array or object appears where a key is
     * expected.
     */
    public JsObjMap(String pJsonString)
    {
        this.parse(pJsonString);
    } // End of the constructor method


    /**
     * Unlike JsArray, printing gives the JavaScript form, so unquoted values appear raw.
     */
    public String toString()
    {
        return (this.toJavascript());
    } // End of the toString() method


    /**
     * Every key is escaped and quoted, and the unquoted set is ignored. Keys a = 1 and b = "x"
     * give { "a": 1, "b": "x" }, and an empty map gives "{  }".
     */
    public String toJSON()
    {
        int          i;
        StringBuilder jSON;

        jSON = new StringBuilder("{ ");
        i = 0;
        for (String key : this.keySet())
        {
            if (i > 0)
                jSON.append(", ");
            jSON.append("\"");
            jSON.append(JSONUtil.escapeString(key));
            jSON.append("\": ");
            jSON.append(this.composeValueJSON(this.get(key)));
            ++i;
        }
        jSON.append(" }");
        return (jSON.toString());
    } // End of the toJSON() method


    /**
     * Matches toJSON except for keys in mUnquotedValueKeys, whose values are appended through
     * toString(), with null written as null. After putUnquoted("f", "myFn") the entry renders as
     * "f": myFn. Nested collections still use toJSON, so their own unquoted values come out
     * quoted.
     */
    public String toJavascript()
    {
        int          i;
        StringBuilder jSON;

        jSON = new StringBuilder("{ ");
        i = 0;
        for (String key : this.keySet())
        {
            if (i > 0)
                jSON.append(", ");
            jSON.append("\"");
            jSON.append(JSONUtil.escapeString(key));
            jSON.append("\": ");
            if ((this.mUnquotedValueKeys != null)
                    && this.mUnquotedValueKeys.contains(key))
                jSON.append(this.get(key));
            else
                jSON.append(this.composeValueJSON(this.get(key)));
            ++i;
        }
        jSON.append(" }");
        return (jSON.toString());
    } // End of the toJavascript() method


    public String getString(String pKey)
    {
        Object  value;

        value = this.get(pKey);
        return ((value != null) ? value.toString() : null);
    } // End of the getString(String pKey) method


    /**
     * A null value leaves any existing mapping for the key untouched rather than removing it.
     */
    public void putIfNotNull(String pKey, Object pValue)
    {
        if (pValue != null)
            this.put(pKey, pValue);
    } // End of the putIfNotNull(String pKey, Object pValue) method


    /**
     * The value is stored first and the key is marked afterwards. The set is created on first use.
     */
    public void putUnquoted(String pKey, Object pValue)
    {
        this.put(pKey, pValue);
        if (null == this.mUnquotedValueKeys)
            this.mUnquotedValueKeys = new HashSet<String>(25);
        this.mUnquotedValueKeys.add(pKey);
    } // End of the putUnquoted(String pKey, Object pValue) method


    /**
     * Unmarks the key before removing it, so a later put() of the same key is quoted again.
     */
    public Object remove(Object pKey)
    {
        if (this.mUnquotedValueKeys != null)
            this.mUnquotedValueKeys.remove(pKey);
        return (super.remove(pKey));
    } // End of the remove(Object pKey) method


    /**
     * Same rules as JsArray.composeValueJSON; the two must stay in step.
     */
    private String composeValueJSON(Object pValue)
    {
        String          valueJSON;

        valueJSON = "null";
        if (pValue != null)
        {
            if ((pValue instanceof Number) || (pValue instanceof Boolean))
                valueJSON = pValue.toString();
            else if (pValue instanceof JsArray)
                valueJSON = ((JsArray)pValue).toJSON();
            else if (pValue instanceof JsObjMap)
                valueJSON = ((JsObjMap)pValue).toJSON();
            else
                valueJSON = "\"" + JSONUtil.escapeString(pValue.toString())
                        + "\"";
        }
        return (valueJSON);
    } // End of the composeValueJSON(Object pValue) method


    /**
     * Alternates between two states: a null tmpKey means a key comes next, and a non-null one
     * means its value does. Each stored value clears tmpKey. A key followed only by the closing
     * '}' is never stored.
     */
    private void parse(String pJsonString)
    {
        int             i;
        int             j;
        int             iSave;
        char            ch;
        char            quoteType = ' ';
        boolean         insideQuotes;
        int             nestCnt;
        Matcher         matcher;
        StringBuilder   currValue = null;
        String          tmpKey = null;
        String          trimmedValue;

        // The first and last characters must enclose the string and they
        // must be matching '{' and '}'. After the trim() below, the first
        // and last characters are not beautification whitespace characters.
        pJsonString = pJsonString.trim();
        if ((pJsonString.charAt(0) != '{')
                || (pJsonString.charAt(pJsonString.length() - 1) != '}'))
            throw (new RuntimeException(
                    "JSON String must be enclosed with {}!"));

        // Now we basically parse the JSON string using a lousy DFA.
        i = 1;
        while (i < (pJsonString.length() - 1))
        {
            ch = pJsonString.charAt(i);
            if (Character.isWhitespace(ch))
                ++i;
            else if (ch == ',')
                ++i;
            // If we have a nested JSON array object, we process it directly.
            else if (ch == '[')
            {
                // A nested array can only be a value, so a key must be pending.
                if (null == tmpKey)
                    throw (new RuntimeException(
                            "Poorly structured JSON string!"));

                // Find the matching ']' for the nested '['.
                j = i + 1;
                nestCnt = 1;
                quoteType = ' ';
                insideQuotes = false;
                // Same bracket-matching scan as in JsArray: depth is counted outside quotes,
                // backslash-escaped quotes are ignored, and j is left on the matching ']'.
                while ((j < (pJsonString.length() - 1))
                        && ((nestCnt != 1)
                            || insideQuotes
                            || (pJsonString.charAt(j) != ']')))
                {
                    ch = pJsonString.charAt(j);
                    if ((ch == '\'') && (! JSONUtil.isEscaped(pJsonString, j)))
                    {
                        if (! insideQuotes)
                        {
                            quoteType = '\'';
                            insideQuotes = true;
                        }
                        else if (quoteType == '\'')
                            insideQuotes = false;
                    }
                    else if ((ch == '"') && (! JSONUtil.isEscaped(pJsonString, j)))
                    {
                        if (! insideQuotes)
                        {
                            quoteType = '"';
                            insideQuotes = true;
                        }
                        else if (quoteType == '"')
                            insideQuotes = false;
                    }
                    else if ((! insideQuotes) && (ch == '['))
                        ++nestCnt;
                    else if ((! insideQuotes) && (ch == ']'))
                        --nestCnt;
                    ++j;
                }

                // Now get the JS array and process it.
                this.put(tmpKey, new JsArray(pJsonString.substring(i, j + 1)));
                tmpKey = null;

                // Position past the closing ']'
                i = j + 1;
            }
            // If we have a nested JSON object, we process it directly.
            else if (ch == '{')
            {
                if (null == tmpKey)
                    throw (new RuntimeException(
                            "Poorly structured JSON string!"));

                // Find the matching '}' for the nested '{'.
                j = i + 1;
                nestCnt = 1;
                quoteType = ' ';
                insideQuotes = false;
                // Same scan for braces. j ends on the matching '}', and the substring keeps both
                // braces.
                while ((j < (pJsonString.length() - 1))
                        && ((nestCnt != 1)
                            || insideQuotes
                            || (pJsonString.charAt(j) != '}')))
                {
                    ch = pJsonString.charAt(j);
                    if ((ch == '\'') && (! JSONUtil.isEscaped(pJsonString, j)))
                    {
                        if (! insideQuotes)
                        {
                            quoteType = '\'';
                            insideQuotes = true;
                        }
                        else if (quoteType == '\'')
                            insideQuotes = false;
                    }
                    else if ((ch == '"') && (! JSONUtil.isEscaped(pJsonString, j)))
                    {
                        if (! insideQuotes)
                        {
                            quoteType = '"';
                            insideQuotes = true;
                        }
                        else if (quoteType == '"')
                            insideQuotes = false;
                    }
                    else if ((! insideQuotes) && (ch == '{'))
                        ++nestCnt;
                    else if ((! insideQuotes) && (ch == '}'))
                        --nestCnt;
                    ++j;
                }

                // Now get the JS object and process it.
                this.put(tmpKey, new JsObjMap(pJsonString.substring(i, j + 1)));
                tmpKey = null;

                // Position past the closing '}'
                i = j + 1;
            }
            // If we have a key.....
            else if (tmpKey == null)
            {
                // A key must be followed by a colon ":".
                matcher = KEY_PATTERN.matcher(pJsonString);
                // The key runs to the first colon at or after i that is outside a quoted key. i
                // then moves just past that colon, where a value is expected.
                if (matcher.find(i))
                {
                    // Now strip off quotes.
                    tmpKey = JSONUtil.unescapeString(
                            StringUtil.unquote(matcher.group(1)));

                    // Set up for the next search, advancing past the : char
                    i = matcher.end();
                }
                else
                    throw (new RuntimeException(
                            "Poorly structured JSON string!"));
            }
            // If we have a value.....
            else
            {
                // If we have an open quote to denote the beginning of a
                // "quoted" value
                if (ch == '"')
                {
                    // We found a quoted value. Check if we found the closing quote.
                    iSave = i;
                    currValue = new StringBuilder();
                    // Collects raw characters up to the next unescaped double quote. Decoding
                    // waits until the value is stored, so escaped quotes are recognised during the
                    // scan.
                    while ((i++ < (pJsonString.length() - 1))
                            && (((ch = pJsonString.charAt(i)) != '"')
                                    || (JSONUtil.isEscaped(pJsonString, i))))
                        currValue.append(ch);
                    if (i >= pJsonString.length() - 1)
                        throw (new RuntimeException("Problem parsing value @ "
                                + "position " + iSave + " in JSON string!"));

                    // Set the value and skip past the closing "
                    this.put(tmpKey, JSONUtil.unescapeString(
                            currValue.toString()));
                    ++i;
                }
                // Else we have an unquoted value....
                else
                {
                    // We have an unquoted value. Terminated by , or }
                    // Note that there must be a match.
                    matcher = UNQUOTED_VALUE_PATTERN.matcher(pJsonString);
                    // i is set to end() - 1, leaving it on the ',' or '}' that ended the value. A
                    // comma is then skipped, and the final '}' ends the loop.
                    if (matcher.find(i))
                    {
                        trimmedValue = JSONUtil.unescapeString(
                                matcher.group(1));

                        // Set up for the next search
                        i = matcher.end() - 1;

                        this.put(tmpKey, JSONUtil.convertStringValueToObject(
                                trimmedValue));
                    }
                }
                // Cleared for quoted and unquoted values alike, so the next token is read as a
                // key.
                tmpKey = null;
            }
        }
    } // End of the parse(String pJsonString) method
} // End of the JsObjMap class definition
