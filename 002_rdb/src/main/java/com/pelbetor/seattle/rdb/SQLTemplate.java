/*
 * Fills @@name@@ placeholders in SQL text from a map and checks that none remain. Run
 * makeSubstitutions first, then pass its result to checkForUnsubstitutedValues, which throws if
 * any placeholder survived.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLTemplate
{
    public static final String VARAIBLE_FLAG = "@@";

    private static final Pattern VARIABLE_PATTERN =
        Pattern.compile(VARAIBLE_FLAG + "(.+?)" + VARAIBLE_FLAG);

    public static String makeSubstitutions(String template,
                                           Map<String,String> substitutes)
    {
        String newSQL = template;
        
        // For key TABLE, the token searched is @@TABLE@@. Keys are applied in map iteration order,
        // each on the previous result, so a value that itself contains @@key@@ may be replaced by
        // a later key.
        for(String key : substitutes.keySet())
        {
            String val = substitutes.get(key);

            newSQL = StringUtil.replace(newSQL,
                                        VARAIBLE_FLAG + key + VARAIBLE_FLAG,
                                        val);
        }

        return newSQL;
    }

    public static void checkForUnsubstitutedValues(String sql)
    {
        Matcher aMatcher = VARIABLE_PATTERN.matcher(sql);

        Set<String> variables = new HashSet<String>(4);
        
        int startIndex = 0;
        
        while(aMatcher.find(startIndex))
        {
            variables.add(aMatcher.group(1));

            // Restarting at the end of the last match keeps matches from overlapping; the set
            // drops repeats, so @@X@@ appearing twice is reported once.
            startIndex = aMatcher.end();
        }

        if(CollectionUtil.isSet(variables))
        {
            // Names appear in HashSet order, which is unspecified.
            throw new RuntimeException("Unsubstituted variables found in SQL: [" +
                                       StringUtil.join(variables, ", ") +
                                       "]!");
        }
    }
}
