package com.pelbetor.seattle.util.javascript;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List of values parsed from or rendered as JSON array text. Nested arrays become JsArray, nested
 * objects become JsObjMap, quoted text becomes String, and any other literal becomes whatever
 * JSONUtil.convertStringValueToObject returns.
 */
public class JsArray extends ArrayList<Object> implements JsCollection
{
    /**
     * Captures the shortest run up to the first comma, '}' or ']', without trailing whitespace.
     * For "[ 12 , true ]" searched from index 2, group(1) is "12" and end() is 6, just past the
     * comma at index 5.
     */
    private static final Pattern UNQUOTED_VALUE_PATTERN =
            Pattern.compile("(.+?)\\s*[,}\\]]");


    public JsArray()
    {
    } // End of the constructor method


    /**
     * Throws RuntimeException unless the trimmed text starts with '[' and ends with ']'. A null
     * argument fails in trim(), and an empty one fails in charAt(0).
     */
    public JsArray(String pJsonArrayString)
    {
        this.parse(pJsonArrayString);
    } // End of the constructor method


    public String toString()
    {
        return this.toJSON();
    } // End of the toString() method


    public String toJSON()
    {
        int         i;
        StringBuilder jSON;

        // An empty list renders as "[  ]", and elements are joined by ", ".
        jSON = new StringBuilder("[ ");
        i = 0;
        for (Object value : this)
        {
            if (i > 0)
                jSON.append(", ");
            jSON.append(this.composeValueJSON(value));
            ++i;
        }
        jSON.append(" ]");
        return (jSON.toString());
    } // End of the toJSON() method


    /**
     * Arrays keep no unquoted values, so the JavaScript form is the JSON form.
     */
    public String toJavascript()
    {
        return (this.toJSON());
    } // End of the toJavascript() method


    /**
     * Returns null for a null element and toString() otherwise, so a nested collection comes back
     * as its JSON text. An index out of range throws as ArrayList.get does.
     */
    public String getString(int pNdx)
    {
        Object  value;

        value = this.get(pNdx);
        return ((value != null) ? value.toString() : null);
    } // End of the getString(int pNdx) method


    /**
     * null becomes null, numbers and booleans go out bare, and nested collections use toJSON.
     * Anything else is escaped and quoted from its toString(). Keep this in step with the same
     * method in JsObjMap.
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


    private void parse(String pJsonArrayString)
    {
        int             i;
        int             j;
        int             iSave;
        char            ch;
        char            quoteType = ' ';
        boolean         insideQuotes;
        int             nestCnt;
        Matcher         matcher;
        StringBuilder   valueStr;
        String          trimmedValue;

        // The first and last characters must enclose the string and they
        // must be matching '[' and ']'. After the trim() below, the first
        // and last characters are not beautification whitespace characters.
        pJsonArrayString = pJsonArrayString.trim();
        if ((pJsonArrayString.charAt(0) != '[')
                || (pJsonArrayString.charAt(pJsonArrayString.length() - 1)
                    != ']'))
            throw (new RuntimeException("JSON array string must be enclosed "
                        + "with []!"));

        // Now we basically parse the JSON string using a state machine.
        i = 1;
        // Stops before the last index, which holds the enclosing ']'.
        while (i < (pJsonArrayString.length() - 1))
        {
            ch = pJsonArrayString.charAt(i);

            // Skip beautification whitespace and separators.
            if (Character.isWhitespace(ch) || (ch == ','))
            {
                ++i;
            }
            // If we have a nested JSON array object, we process it directly.
            else if (ch == '[')
            {
                // Find the matching ']' for the nested '['.
                j = i + 1;
                nestCnt = 1;
                quoteType = ' ';
                insideQuotes = false;
                // Runs until it reaches a ']' at depth 1 outside quotes. j is then the index of
                // the bracket that closes the one at i, and substring(i, j + 1) keeps both
                // brackets. Brackets inside quoted text are not counted.
                while ((j < (pJsonArrayString.length() - 1))
                        && ((nestCnt != 1)
                            || insideQuotes
                            || (pJsonArrayString.charAt(j) != ']')))
                {
                    ch = pJsonArrayString.charAt(j);
                    // A quote escaped by a backslash never opens or closes a quoted run. The
                    // lookback stops at the '[' at i.
                    if ((ch == '\'')
                            && (! JSONUtil.isEscaped(pJsonArrayString, j)))
                    {
                        // Only the quote character that opened a run can close it, so an
                        // apostrophe inside double-quoted text does not end the run.
                        if (! insideQuotes)
                        {
                            quoteType = '\'';
                            insideQuotes = true;
                        }
                        else if (quoteType == '\'')
                            insideQuotes = false;
                    }
                    else if ((ch == '"')
                            && (! JSONUtil.isEscaped(pJsonArrayString, j)))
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
                this.add(new JsArray(pJsonArrayString.substring(i, j + 1)));
                i = j + 1;
            }
            // If we have a nested JSON object, we process it directly.
            else if (ch == '{')
            {
                // Find the matching '}' for the nested '{'.
                j = i + 1;
                // This is the same scan, counting braces instead of brackets. j ends on the
                // matching '}'.
                nestCnt = 1;
                quoteType = ' ';
                insideQuotes = false;
                while ((j < (pJsonArrayString.length() - 1))
                        && ((nestCnt != 1)
                            || insideQuotes
                            || (pJsonArrayString.charAt(j) != '}')))
                {
                    ch = pJsonArrayString.charAt(j);
                    if ((ch == '\'')
                            && (! JSONUtil.isEscaped(pJsonArrayString, j)))
                    {
                        if (! insideQuotes)
                        {
                            quoteType = '\'';
                            insideQuotes = true;
                        }
                        else if (quoteType == '\'')
                            insideQuotes = false;
                    }
                    else if ((ch == '"')
                            && (! JSONUtil.isEscaped(pJsonArrayString, j)))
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
                this.add(new JsObjMap(pJsonArrayString.substring(i, j + 1)));
                i = j + 1;
            }
            // If we have a "quoted" value
            else if (ch == '"')
            {
                // We found a quoted value. Check if we found the closing quote.
                iSave = i;
                valueStr = new StringBuilder();
                // Collects raw characters up to the next double quote not escaped by a backslash.
                // Escapes stay in place so escaped quotes can be recognised, and they are decoded
                // only when the value is added. A value starting with a single quote does not come
                // here; it goes through the unquoted branch.
                while ((i++ < (pJsonArrayString.length() - 1))
                        && (((ch = pJsonArrayString.charAt(i)) != '"')
                                || (JSONUtil.isEscaped(pJsonArrayString, i))))
                    valueStr.append(ch);
                if (i >= pJsonArrayString.length() - 1)
                    throw (new RuntimeException("Problem parsing value @ "
                            + "position " + iSave + " in JSON string!"));

                // Set the value and skip past the closing "
                ++i;
                this.add(JSONUtil.unescapeString(valueStr.toString()));
            }
            // Else we have an unquoted value....
            else
            {
                // We have an unquoted value. Terminated by , or } or ]
                // Note that there must be a match.
                matcher = UNQUOTED_VALUE_PATTERN.matcher(pJsonArrayString);
                // The value ends at the first comma, '}' or ']' at or after i. Setting i to end()
                // - 1 leaves it on that terminator, so a comma is then skipped as a separator and
                // the enclosing ']' at the last index ends the loop.
                if (matcher.find(i))
                {
                    trimmedValue = JSONUtil.unescapeString(matcher.group(1));

                    // Set up for the next search
                    i = matcher.end() - 1;

                    this.add(JSONUtil.convertStringValueToObject(
                            trimmedValue));
                }
            }
        }
    } // End of the parse(String pJsonArrayString) method
} // End of the JsArray class definition
