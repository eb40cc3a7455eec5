/*
 * Holds an HTTP header as an ordered list of name/value fields, with lookups, replacements and
 * appends, plus helpers that store dates and ints as field text. Lookups by name ignore case and
 * use the first matching field, while the add methods append duplicates. Dates are written in GMT
 * with one shared formatter. parse fills the list from a reader: it hands the first line to
 * parseFirstLine, which subclasses override for the request or status line, and passes every later
 * field through addField, so a subclass override of addField sees each parsed field.
 */
package com.pelbetor.seattle.util.net;

import com.pelbetor.seattle.exception.ParseException;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadSafeDateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AbstractHttpHeader {

    /**
     * Shared by all headers and static, so formatDate resets the zone before each use; for example
     * new Date(0) formats as "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private static ThreadSafeDateFormat sDateFormatter =
            new ThreadSafeDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    protected enum MODE { SET, APPEND }

    /**
     * Insertion order is kept and is the order in which subclasses print the fields.
     */
    private List<HeaderField> mFields = new ArrayList<HeaderField>(20);

    /**
     * Builds a new map on each call, keyed by the exact stored name, so fields "Accept: a",
     * "accept: b", "Accept: c" give {"Accept" -> [a, c], "accept" -> [b]}.
     */
    public Map<String, List<String>> getFieldMap() {
        Map<String, List<String>> map = new HashMap<String, List<String>>(mFields.size());

        for (HeaderField field: mFields) {
            List<String> values = map.get(field.getName());
            if (null == values) {
                values = new ArrayList<String>(5);
                map.put(field.getName(), values);
            }

            values.add(field.getValue());
        }

        return map;
    }

    public boolean containsField(String name) {
        return getHeaderField(name) != null;
    }

    /**
     * Acts only on the first case-insensitive match. A null value removes that one field and
     * leaves later duplicates, and a replaced field keeps its place and its original spelling of
     * the name.
     */
    public void setField(String name, String value) {
        if (null == value) {
            // Remove the field
            HeaderField field = getHeaderField(name);
            if (field != null) {
                mFields.remove(field);
            }
        }
        else {
            HeaderField field = getHeaderField(name);

            if (field != null) {
                field.setValue(value);
            }
            else {
                mFields.add(new HeaderField(name, value));
            }
        }
    }

    public void setDateField(String name, long millis) {
        setDateField(name, new Date(millis));
    }

    public void setDateField(String name, Date date) {
        // Goes through setField, so a subclass override of setField also sees date writes.
        setField(name, formatDate(date));
    }

    public void setIntField(String name, int value) {
        // For example, 42 is stored as "42".
        setField(name, value + "");
    }

    /**
     * Always appends, even when the name exists; getField still returns the earlier field.
     */
    public void addField(String name, String value) {
        mFields.add(new HeaderField(name, value));
    }

    public void addDateField(String name, long millis) {
        addDateField(name, new Date(millis));
    }

    /**
     * Writes mFields directly rather than through addField, so a subclass override of addField is
     * not called.
     */
    public void addDateField(String name, Date date) {
        mFields.add(new HeaderField(name, formatDate(date)));
    }

    public void addIntField(String name, int value) {
        mFields.add(new HeaderField(name, value + ""));
    }

    public String getField(String name) {
        String fieldValue = null;
        HeaderField field = getHeaderField(name);

        if (field != null) {
            fieldValue = field.getValue();
        }

        return fieldValue;
    }

    /**
     * Null when the field is absent or not set; text the formatter cannot read throws
     * ParseException.
     */
    public Date getDateField(String name) {
        Date date = null;
        String dateStr = getField(name);

        if (StringUtil.isSet(dateStr)) {
            date = parseDate(dateStr);
        }

        return date;
    }

    public int getIntField(String name) {
        String intStr = getField(name);
        // An absent field gives -1, so a stored "-1" looks the same; text that is not an int
        // throws NumberFormatException.
        return (intStr != null)? Integer.parseInt(intStr) : -1;
    }

    protected static String formatDate(Date date) {
        // HTTP dates are always expressed in GMT; each thread has its own formatter to set.
        sDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sDateFormatter.format(date);
    }

    protected static Date parseDate(String dateStr) {
        Date parsedDate = null;

        if (StringUtil.isSet(dateStr)) {
            try {
                // Any failure from the formatter is rethrown wrapped in the unchecked
                // ParseException.
                parsedDate = sDateFormatter.parse(dateStr);
            }
            catch (Exception parseExc) {
                throw new ParseException(parseExc);
            }
        }

        return parsedDate;
    }

    protected List<HeaderField> getHeaderFields() {
        // Returns the live list, so changes made through it change this header.
        return mFields;
    }

    /**
     * Reading stops at the first empty line, which ends the header, and the reader is closed
     * afterwards. The first line goes to parseFirstLine. Later lines are "Name: value" with the
     * value trimmed, and a line without a colon extends the last field's value.
     */
    protected void parse(Reader in) {
        try {
            BufferedReader buff = new BufferedReader(in);

            String line;
            String lastFieldName = null;
            int lineNum = 0;

            try {
                while ((line = buff.readLine()) != null) {

                    lineNum++;

                    if (!StringUtil.isSet(line)) {
                        break;
                    }

                    if (1 == lineNum) {
                        parseFirstLine(line);
                    }
                    else {
                        int colonPos = line.indexOf(":");

                        // Requiring the colon past index 0 sends a line that starts with ':' to
                        // the continuation branch.
                        if (colonPos > 0) {
                            // The name is not trimmed, so "Host : x" keeps a trailing space and
                            // will not match "Host".
                            String name = line.substring(0, colonPos);
                            // For example, "Content-Type:  text/html " gives the value
                            // "text/html".
                            String value = line.substring(colonPos + 1).trim();

                            addField(name, value);
                            lastFieldName = name;
                        }
                        else {
                            // A line without a colon continues the last field;
                            // it extends that field's value.
                            if (lastFieldName != null) {
                                // The last list element is the field just added, because addField
                                // appends; "X-A: one" then "  two" gives "one two".
                                HeaderField last = getHeaderFields().get(getHeaderFields().size() - 1);
                                last.setValue(last.getValue() + " " + line.trim());
                            }
                        }
                    }
                }
            }
            finally {
                // Closing the BufferedReader also closes the given reader, even when reading
                // fails.
                buff.close();
            }
        }
        catch (IOException ioExc) {
            // The IOException is rethrown as the unchecked ProgrammingException.
            throw new ProgrammingException(ioExc);
        }
    }

    /**
     * Reads the request or status line of a parsed header. Here it is ignored.
     */
    protected void parseFirstLine(String line) {
    }

    /**
     * Linear scan that ignores case and stops at the first match; a null name matches nothing,
     * because equalsIgnoreCase(null) is false.
     */
    private HeaderField getHeaderField(String name) {
        HeaderField fieldFound = null;

        if (mFields != null) {
            for (HeaderField field: mFields) {
                if (field.getName().equalsIgnoreCase(name)) {
                    fieldFound = field;
                    break;
                }
            }
        }

        return fieldFound;
    }

    /**
     * The name is fixed once built, while the value can change in place.
     */
    protected class HeaderField {

        private String mName;
        private String mValue;

        public HeaderField(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public void appendValue(String append) {
            mValue += (", " + append);
        }

        @Override
        public String toString() {
            // The "Name: value" form that the subclasses print as one header line.
            return mName + ": " + mValue;
        }
    }
}
