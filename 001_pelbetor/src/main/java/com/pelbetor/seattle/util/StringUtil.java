package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class with methods that make string manipulation easier.
 */
public class StringUtil {

    /**
     * The new line (newline) character.
     */
    public static final String newLine = System.getProperty("line.separator");

    /**
     * Pattern for non printable ascii characters
     */
    private static Pattern sNonPrintableASCIICharPattern = Pattern.compile("[^\\x09\\x0A\\x0D\\x20-\\x7E]+");

    /**
     * Pattern for control characters (i.e. non-printable characters)
     */
    private static Pattern sControlCharPattern = Pattern.compile("[\\x00-\\x1F\\x7F&&[^\\x0A\\x0D]]+");

    /**
     * Pattern for strings inclosed in single quotes.
     */
    private static Pattern sSingleQuotedPattern = Pattern.compile("'[^']*'");

    /**
     * Pattern for strings inclosed in double quotes.
     */
    private static Pattern sDoubleQuotedPattern = Pattern.compile("\\\"[^\\\"]*\\\"");

    /**
     * Array of all hex digits.
     */
    private final static char[] sHexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private static Collection<Character> sSingleQuoteChar = new ArrayList<Character>(1);
    
    private static Collection<Character> sDoubleQuoteChar = new ArrayList<Character>(1);
    
    static {
    	// Single-element sets that make singleQuote and doubleQuote escape just their own quote
    	// character.
    	sSingleQuoteChar.add('\'');
    	sDoubleQuoteChar.add('"');
    }

    /**
     * This method will compare two strings for equality.  It will be able to
     * compare two strings to ensure equality even if one or both have a null
     * value.  The comparison is case sensitive.
     * <p>
     * @param inString1 The first string to consider
     * @param inString2 The second string to consider
     * @return A variable of type int which will indicate whether one string is
     *         lexicographically greater than the other or whether they are equal.<br>
     *         This value will be negative if {@code inString1} is less than inString2;
     *         otherwise, a positive value will be returned if {@code inString1} is greater
     *         than inString2; a value of zero will be returned if {@code inString1}
     *         is equal to inString2.  The following table summarizes these values:<br>
     *         <table>
     *         <tr><th>value</th><th>relationship between inString1 and inString2</th></tr>
     *         <tr><td>&lt;0</td><td>inString1 < inString2</td></tr>
     *         <tr><td> 0</td><td>inString1 = inString2</td></tr>
     *         <tr><td>&gt;0</td><td>inString1 > inString2</td></tr>
     *         </table>
     */
    public static int compare(String inString1, String inString2) {
        //-----------------------------------------------
        // Declare all local variables and data elements
        //----------------------------------------------------------------------------
        int result = 0;   // Result of string compare

        //----------------------------------------------------------------
        // Determine if either string here or both strings are null. If
        // only one string is null then set the appropriate return value.
        //----------------------------------------------------------------
        if (inString1 != null) {
            // Null sorts before any non-null string, and two nulls compare equal.
            if (inString2 != null ) {
                // both strings are non-null - compare them this is the
                // normal case
                result = inString1.compareTo(inString2);
            } else {
                // String 1 is not null but String 2 is null - therefore
                // String 1 is greater
                result = 1;
            } // end-if string 2 not null
        } else {
            // String 1 is null
            if (inString2 != null) {
                // String 1 is null, String 2 is not null - therefore
                // String 1 is less than String 2
                result = -1;
            } else {
                // String 1 is null and String 2 is null - therefore
                // String 1 equals String 2
                result = 0;
            } // end-if string 2 is null
        } // end-if else string 1 is null
        return result;
    }

    /**
     * This method will compare two strings for equality.  It will be able to
     * compare two strings to ensure equality even if one or both have a null
     * value.  The comparison is case insensitive.
     * <p>
     * @param inString1 The first string to consider
     * @param inString2 The second string to consider
     * @return A variable of type int which will indicate whether one string is
     *         lexicographically greater than the other or whether they are equal.
     *         This value will be negative if inString1 is less than inString2;
     *         otherwise, a positive value will be returned if inString1 is greater
     *         than inString2; a value of zero will be returned if inString1
     *         is equal to inString2. The following table summarizes these values:
     *      <table>
     *         <tr><th>value</th><th>relationship between inString1 and inString2</th></tr>
     *         <tr><td>&lt;0</td><td>inString1 < inString2</td></tr>
     *         <tr><td> 0</td><td>inString1 = inString2</td></tr>
     *         <tr><td>&gt;0</td><td>inString1 > inString2</td></tr>
     *         </table>
     */
    public static int compareIgnoreCase(String inString1, String inString2) {
        //-----------------------------------------------
        // Declare all local variables and data elements
        //----------------------------------------------------------------------------
        int result = 0;        // Result of String compare

        //----------------------------------------------------------------
        // Determine if either string here or both strings are null. If
        // only one string is null then set the appropriate return value.
        //----------------------------------------------------------------
        if (inString1 != null) {
            // Same null ordering as compare(); only non-null strings are compared without regard
            // to case.
            if (inString2 != null ) {
                // both strings are non-null - compare them  this is the
                // normal case
                result = inString1.compareToIgnoreCase(inString2);
            } else {
                // String 1 is not null but String 2 is null - therefore
                // String 1 is greater
                result = 1;
            } // end-if string 2 not null
        } else {
            // String 1 is null
            if (inString2 != null) {
                // String 1 is null, String 2 is not null - therefore
                // String 1 is less than String 2
                result = -1;
            } else {
                // String 1 is null and String 2 is null - therefore
                // String 1 equals String 2
                result = 0;
            } // end-if string 2 is null
        } // end-if string 1 is null
        return result;
    }

    /**
     * This method will step through each character of a string and replace
     * the matching occurrences of the string to be replaced with the second
     * string.
     * <p>
     * @param srcString         The string in which characters are to be replaced
     * @param replaceString  The string to be replaced
     * @param replaceWithString The string to be used as the replacement
     * @return A string made up of the input string with the string to be
     *         replaced replaced with the substitute string.
     */
    public static String replace(String srcString, String replaceString,  
        String replaceWithString) {

        //-------------------------------------------------------------------------
        // Declare all local variables and data elements
        //--------------------------------------------------------------------------
        int srcMark = 1;            // Temp marker in buffer

        //---------------------------------------------------------------------------
        // Check all input parameters.  If anything is null then return the original string.
        //---------------------------------------------------------------------------
        if (null == srcString 
              || null == replaceString 
              || null == replaceWithString
              || (replaceString.length() > srcString.length())
              || (srcString.indexOf(replaceString) < 0)) {
            // Don't do anything nothing to replace
            return srcString;
        }

        srcMark = 0; // set starting point

        //-----------------------------------------------------------------------------
        // Loop through the input string replacing all occurrences of the find
        // string with the replace with string.
        //----------------------------------------------------------------------------
        StringBuilder destBuffer = new StringBuilder(srcString); // create buffer
        int index;
        int shift = 0;              // how far destBuffer has moved against srcString

        // walk forwards through source string, past each match, until all occurrences are hit
        while (srcMark <= srcString.length() && (index = srcString.indexOf(replaceString, srcMark)) >= 0) {
            // replace the string at the given index
            destBuffer.replace(index + shift, index + shift + replaceString.length(), replaceWithString);
            shift += replaceWithString.length() - replaceString.length();
            srcMark = index + Math.max(1, replaceString.length());
        }

        // return the new string
        return destBuffer.toString();
    }

    // end method replace

    /**
     * Replaces all regular expression occurrences in a string.
     * <p>
     * @param text The String to perform the replace operation on
     * @param regex The regexp pattern string
     * @param replace The string to replace the regexp matches
     * @return the duplicate target string with the regexp occurrences replaced.
     * <p>
     */
    public static String replaceAllRegexp(CharSequence text, String regex, String replace) {

        if (null == text) {
            return null;
        }
        
        // A null regex or replacement returns the text unchanged, as a String.
        if (null != regex && null != replace) {
        	Pattern p = Pattern.compile(regex);
        	Matcher m = p.matcher(text);
        	// replace uses Matcher syntax: "$1" inserts a group and "\" escapes, so literal text
        	// with these needs Matcher.quoteReplacement. The pattern is compiled on every call;
        	// the Pattern overload lets a compiled one be reused.
        	return m.replaceAll(replace);
        }
         
        return text.toString();
    }

    /**
     * Replaces all regular expression occurrences in a string.
     * <p>
     * @param inString The String to perform the replace operation on
     * @param regex The regexp pattern
     * @param replaceString The string to replace the regexp matches
     * @return the duplicate target string with the regexp occurrences replaced.
     * 
     * <p>
     */
    public static String replaceAllRegexp(CharSequence inString, Pattern regex, String replaceString) {
        
        if (null == inString) {
            return null;
        }
    	
        if (null != regex && null != replaceString) {
        	// Same rules as the String-regex overload: null input gives null, a null pattern or
        	// replacement gives the text unchanged.
        	return regex.matcher(inString).replaceAll(replaceString);
        }
         
        return inString.toString();
    }
    
    /**
     * Remove control characters and non-printable characters
     * @param s - The string
     * @return string w/control and non-printable characters removed
     */
     public static String removeControlCharactersAndNonASCII(CharSequence s) {
     	return replaceControlCharactersAndNonASCII(s, "");
     }

     public static String replaceControlCharactersAndNonASCII(CharSequence s, String replacement) {
     	// Keeps tab, LF, CR and printable ASCII 0x20-0x7E; every run of anything else, non-ASCII
     	// letters included, becomes one replacement, so "café" with "?" gives "caf?".
     	return (s != null) ? sNonPrintableASCIICharPattern.matcher(s).replaceAll(replacement) : null;
     }
    /**
     * Remove control characters
     * @param s - The string
     * @return string w/control characters removed
     */
    public static String removeControlCharacters(CharSequence s) {
    	// A null replacement is turned into "" by replaceControlCharacters, so the characters are
    	// removed.
    	return replaceControlCharacters(s, null);
    }
    
    /**
     * Replace control characters
     * @param s - The string
     * @param replaceWith what to replace the control characters with
     * @return string w/control characters replaced
     */
    public static String replaceControlCharacters(CharSequence s, String replaceWith) {
    	if (null == replaceWith) replaceWith = "";
    	// Unlike replaceControlCharactersAndNonASCII, s is not null-checked here. Each run of
    	// control characters, tab included and LF and CR excluded, is replaced as a whole by one
    	// replaceWith.
    	return sControlCharPattern.matcher(s).replaceAll(replaceWith);
    }
    
    /**
     * Replace any whitespace with the specified string
     * 
     * @param str string to replace whitespace in
     * @param replaceWith string to replace whitespace with
     */
    public static String replaceWhitespace(String str, String replaceWith) {
    	// str must not be null. A run of whitespace collapses into one replaceWith, which is
    	// Matcher replacement syntax, so "$" and "\" in it are special.
    	str = str.replaceAll("\\s+", null != replaceWith ? replaceWith : "");
    	
    	return str;
    }
    
    /**
     * Replace whitespace and control characters in a string with underscores.
     * 
     * @param str string to formalize
     * @return string with whitespace and control characters replaced by underscores
     */
    public static String getSimplifiedString(String str) {
    	// Control characters go first, then whitespace. Example "a \tb": the tab is a control
    	// character and becomes "_", then the space becomes "_", giving "a__b". LF and CR are
    	// outside the control pattern, so the whitespace step replaces them.
    	str = replaceWhitespace(replaceControlCharacters(str, "_"), "_");
    	
    	return str;
    }
    
    /**
     * Get count of occurrences of a character
     * 
	 * @param inString		The string to search for occurrences of inChar
	 * @param inChar		The character being searched for inside inString
	 * @param inCaseAware	Whether inChar and characters in inString should be transformed
	 * 						to the same case before searching
     * @return 				the number of inChar occurrences within inString
     */
    public static int getCharCount(String inString, char inChar, Case inCaseAware) {
		
		int count = 0;
		int loc = -1;
			
		// Only Case.INSENSITIVE uppercases both sides; any other value, null included, compares
		// exactly. inString must not be null.
		if (inCaseAware == Case.INSENSITIVE) {
			inString = inString.toUpperCase();
			inChar = Character.toUpperCase(inChar);
		}
			
		while ( (loc = inString.indexOf(inChar, loc + 1)) != -1 ) {
			count++;
		}
		return count;
	}
    
    /**
     * Get count of occurrences of a substring
     * 
	 * @param inString		The string to search for occurrences of inSubstring
	 * @param inSubstring	The substring being searched for inside inString
	 * @param inCaseAware	Whether inSubstring and inString should be transformed
	 * 						to the same case before searching
     * @return 				the number of inSubstring occurrences within inString
     */
    public static int getSubstringCount(String inString, String inSubstring, Case inCaseAware) {
		
		// Null and empty are both rejected with NullPointerException; an empty substring would
		// match at every position.
		if ((inSubstring == null) || (inSubstring.length() <= 0)) { 
			throw new NullPointerException("Parameter inSubstring cannot be null or empty."); 
		}
		
		int count = 0;
		int loc = -1;
			
		if (inCaseAware == Case.INSENSITIVE) {
			inString = inString.toUpperCase();
			inSubstring = inSubstring.toUpperCase();
		}
			
		// Resuming at loc + 1 counts overlapping matches: "aaaa" with "aa" gives 3.
		while ( (loc = inString.indexOf(inSubstring, loc + 1)) != -1 ) {
			count++;
		}
		return count;
	}
    
    /**
     * Provides the number of letter characters in the string
     * 
     * @param s		The string you wish to count all letter characters in
     * @return		The number of letters in the string
     */
    public static int getLetterCount(CharSequence s) {
    	int processedIndex;
    	int letterCount = 0;
    	
        if (null != s) {
        	for (processedIndex = 0; processedIndex < s.length(); processedIndex++) {
        		// Tested one char at a time, so letters stored as surrogate pairs outside the
        		// Basic Multilingual Plane are not counted.
        		if (Character.isLetter(s.charAt(processedIndex))) letterCount++;
        	}
        }
        
        return letterCount;
	}
	
	/** 
	 * Given a string and a substring, this method will return the 
	 * original string with one instance of the substring removed
	 * from the end of the string.
	 * <p>
	 * For example, chomp("abcd", "cd") will return "ab", 
	 * whereas chomp("abcde", "cd") will return "abcde".
	 * 
	 * @param inStr 	The string to chomp
	 * @param inChomp	The substring to chomp from the string
	 * 
	 * @return The chomped string
	 */
	public static String chomp(String inStr, String inChomp) {
		String result = inStr;
		
		// A null inStr throws; an empty inChomp leaves the string unchanged because
		// lastIndexOf("") returns the full length.
		if (inStr.endsWith(inChomp)) {
			// Because inStr ends with inChomp, its last occurrence starts exactly at
			// inStr.length() - inChomp.length().
			int loc = inStr.lastIndexOf(inChomp);
			
			result = inStr.substring(0, loc);
		}
		
		return result;
	}
	
	/**
	 * Find the all occurrences of the specified character within <tt>originalString</tt>
	 * 
	 * @param originalString	String to find all occurrences
	 * @param intChar			Int representation of Character to find all occurrences (see {@link Integer}, 
	 * 							{@link Character})
	 * @return a {@link List} of {@link Integer} objects that contain the locations
	 * 
	 * @see String#indexOf(int) method
	 */
	public static List<Integer> indicesOf(String originalString, int intChar) {
		
		List<Integer> indices = new ArrayList<Integer>();
		
		int index = originalString.indexOf(intChar);
		// Example: indicesOf("a,b,c", ',') gives [1, 3]; no match gives an empty list. A null
		// originalString throws.
		while (index <= originalString.length() && index != -1) {
			indices.add(Integer.valueOf(index));
			index = originalString.indexOf(intChar, (index + 1));
		}
		
		return indices;
	}
	
	
	/**
	 * Determines whether or not a string is set.
	 * @param inStringToCheck		String to check if its set
	 * @return a boolean to determine whether the string is non-null and not blank
	 */
	public static boolean isSet(String inStringToCheck) {
		// Blank means empty after trim(), so a whitespace-only string counts as not set.
		return ((inStringToCheck != null) && (!"".equals(inStringToCheck.trim())));
	}
	
	/**
	 * Determines whether or not a string is set.
	 * @param inStringToCheck		String to check if its set
	 * @param excludedValue 		A value that (ignoring case) also counts as not set
	 * @return a boolean to determine whether the string is non-null, not blank and not the excluded value
	 */
	public static boolean isSet(String inStringToCheck, String excludedValue) {
		// Compares the trimmed value without regard to case: isSet(" NA ", "na") is false.
		return isSet(inStringToCheck) && !inStringToCheck.trim().equalsIgnoreCase(excludedValue);
	}
	
	/**
	 * Determines whether or not a string is set.
	 * @param inStringToCheck		String to check if its set
	 * @param excludedValues 		Values that (ignoring case) also count as not set
	 * @return a boolean to determine whether the string is non-null, not blank and none of the excluded values
	 */
	public static boolean isSet(String inStringToCheck, Collection<String> excludedValues) {
		/* If the string to check is not set, no valid values in the Collection of excludedValues would match, so this is false */
		if (!isSet(inStringToCheck)) {
			return false;
		/* If the inString IS set AND the value in the list of exclude values, this string is not set! */
		} else if (CollectionUtil.isSet(excludedValues)) {
			// Only the checked string is trimmed; the excluded values are compared as given.
			inStringToCheck = inStringToCheck.trim();
			
			for (String excludeValue : excludedValues) {
				if (inStringToCheck.equalsIgnoreCase(excludeValue)) {
					return false;
				}
			}
		}
		
		/* If we've made it this far, then the string to check is most assuredly set */
		return true;
	}
	
	/**
	 * Turns an HTML string into a pure text string
	 * @param html		HTML string to purify
	 */
	public static String removeHTMLTags(CharSequence html) {
		StringBuilder text = new StringBuilder(html.length());
		boolean inAngleBrackets = false;
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			
			// Everything from '<' up to and including the next '>' is dropped; a stray '>' outside
			// a tag is dropped too, and an unclosed '<' drops the rest of the text. Example:
			// "a<b>c" gives "ac". html must not be null.
			if (c == '<') {
				inAngleBrackets = true;
			} else if (c == '>') {
				inAngleBrackets = false;
				continue;
			}
			
			if (!inAngleBrackets) text.append(c);
		}
		return text.toString();
	}
	
	/**
	 * Percent-escape special characters in a string.
	 * 
	 * @param s the string to escape
	 * @return the escaped string
	 */
	public static String escape(String s) {
		// "%" must be escaped first; done later, it would re-escape the "%" of every code already
		// inserted, so " " would end up as "%2520". A null s passes through every replace and
		// comes back null.
		s = replace(s, "%", "%25"); // escape %
		s = replace(s, "!", "%21");
		s = replace(s, "\"", "%22");
		s = replace(s, "#", "%23");
		s = replace(s, "'", "%27");
		s = replace(s, "*", "%2A");
		s = replace(s, "+", "%2B");
		s = replace(s, "@", "%40");
		s = replace(s, "(", "%28");
		s = replace(s, ")", "%29");
		s = replace(s, "|", "%7C");
		s = replace(s, "<", "%3C");
		s = replace(s, ">", "%3E");
		s = replace(s, "\\", "%5C");
		s = replace(s, "/", "%2F");
		s = replace(s, "?", "%3F");
		s = replace(s, " ", "%20");
		s = replace(s, ":", "%3A");
		s = replace(s, ",", "%2C");
		s = replace(s, "[", "%5B");
		s = replace(s, "]", "%5D");
		s = replace(s, "{", "%7B");
		s = replace(s, "}", "%7D");
		s = replace(s, "&", "%26");
		s = replace(s, "$", "%24");
		s = replace(s, "^", "%5E");
		s = replace(s, "=", "%3D");
		s = replace(s, ";", "%3B");
		
	    return s;
	}

	/**
	 * Return a List of Objects representing a string split on a delimiter. The delimiters are 
	 * stripped and empty tokens are skipped.
	 * 
	 * @param inString the string to split. 
	 * @param inDelimiter the delimiting chars (as per {@link StringTokenizer}).
	 * @return A string <tt>List</tt> of the split string
	 */
	public static List<String> split(String inString, String inDelimiter) {
		return split(inString, inDelimiter, false);
	}
	
	/**
	 * Return a List of Objects representing a string split on a delimiter. Empty tokens 
	 * between delimiters are skipped.
	 * 
	 * @param inString the string to split. 
	 * @param inDelimiter the delimiting chars (as per {@link StringTokenizer}).
	 * @param inReturnTokens determines whether you want to use the delimiters in the return value.
	 * @return A string <tt>List</tt> of the split string
	 */
	public static List<String> split(String inString, String inDelimiter, boolean inReturnTokens) {
		
		List<String> result = new ArrayList<String>();
		
		// Each character of inDelimiter is its own delimiter, not part of one multi-character
		// separator, and empty tokens are skipped: split("a,;b", ",;") gives ["a", "b"]. With
		// inReturnTokens each delimiter character comes back as a one-character token.
		StringTokenizer st = new StringTokenizer(inString, inDelimiter, inReturnTokens);
		
	    while (st.hasMoreTokens()) {
	    	result.add(st.nextToken());
	    }
	    
	    return result;
	}
	
	/**
	 * This will split a string representing lines of text separated by \n.
	 * Useful for splitting a piece of text into lines when whitespace is important.
	 * @param inString - The string to split
	 * @return a List where each element is a line of text
	 */
	public static List<String> splitIntoLines(String inString) {
		
		List<String> result = new ArrayList<String>();
		
		// Delimiters come back as tokens so consecutive newlines can be seen; a "\r" stays inside
		// the line text.
		StringTokenizer st = new StringTokenizer(inString, "\n", true);
		
		// This keeps track of if we've seen a newline before. If so, and
		// another newline is encountered, we're seeing an empty line
		boolean newLineFound = true;
		
	    while (st.hasMoreTokens()) {
	    	String token = st.nextToken();
	    	// A newline right after another newline (or at the start) is an empty line
	    	if (token.equals("\n")) {
	    		// Example: "a\n\nb" gives ["a", "", "b"] and "\na" gives ["", "a"], but a single
	    		// trailing "\n" adds no empty line: "a\n" gives ["a"].
	    		if (newLineFound) result.add("");
	    		newLineFound = true;
	    	} else {
	    		newLineFound = false;
	    		result.add(token);
	    	}   	
	    }
	    
	    return result;
	}

	/**
	 * Given an array of <tt>Object</tt>s inList, a string-based representation
	 * (concatenated list) of the contents of inList will be provided where each <tt>Object</tt> will
	 * be separated by a delimiter (inDelimiter). 
	 * 
	 * If an element in CharSequence[] inList contains a null value, the empty string will be used in its place.
	 * 
	 * @param inList		An array of <tt>CharSequence</tt>s to be converted into a string-based list
	 * @param inDelimiter	A <tt>String</tt> to be used between each element in inList
	 * @return 				A <tt>String</tt>-based representation of the contents of inList with inDelimiter
	 * 						in between each element
	 */
	public static String join(CharSequence[] inList, String inDelimiter) { 
		
		AmgnStringBuilder listBuffer = new AmgnStringBuilder();
		listBuffer.setDelimeter(inDelimiter);
		
		int i = 0;
		for (CharSequence obj : inList) {
			// Null elements are written as empty strings. inList itself must not be null, unlike
			// the Collection overload, which checks it with CollectionUtil.isSet.
			listBuffer.append(i++ > 0 ? inDelimiter : "").append(obj);
		}
		
		return listBuffer.toString();		
	}

	/**
	 * Given a <tt>Collection</tt> of <tt>Object</tt>s inList, a string-based representation
	 * (concatenated list) of the contents of inList will be provided where each <tt>Object</tt> will
	 * be separated by a delimiter (inDelimiter). 
	 * 
	 * If an element in Collection<? extends Object> inList contains a null value, the empty string will be used in its place.
	 * 
	 * @param inList		A <tt>Collection</tt>s of <tt>Objects</tt>s to be converted into a string-based list
	 * @param inDelimiter	A <tt>String</tt> to be used between each element in inList
	 * @return 				A <tt>String</tt>-based representation of the contents of inList with inDelimiter
	 * 						in between each element
	 */
	public static String join(Collection<? extends Object> inList, String inDelimiter) { 

		AmgnStringBuilder listBuffer = new AmgnStringBuilder();
		listBuffer.setDelimeter(inDelimiter);
		if (CollectionUtil.isSet(inList)) {
			int i = 0;
			for (Object obj : inList) {
				listBuffer.append(i++ > 0 ? inDelimiter : "").append(obj);
			}
		}
		
		return listBuffer.toString();
	}

	/**
	 * Given an <tt>EnumSet</tt> inList, a string-based representation
	 * (concatenated list) of the contents of inList will be provided where each element will
	 * be separated by a delimiter (inDelimiter). 
	 * 
	 * If an element in inList is null, the empty string will be used in its place.
	 * 
	 * @param inList		An <tt>EnumSet</tt> to be converted into a string-based list
	 * @param inDelimiter	A <tt>String</tt> to be used between each element in inList
	 * @return 				A <tt>String</tt>-based representation of the contents of inList with inDelimiter
	 * 						in between each element
	 */
	@SuppressWarnings("rawtypes")
	public static String join(EnumSet<? extends Object> inList, String inDelimiter) {
		
		AmgnStringBuilder listBuffer = new AmgnStringBuilder();
		listBuffer.setDelimeter(inDelimiter);

		if (CollectionUtil.isSet(inList)) {
			for (java.lang.Enum obj : inList) {
				listBuffer.delimitedAppend(obj != null ? obj : "");
			}
		}
		

		return listBuffer.toString();
	}

	/**
	 * Given an array of <tt>Object</tt>s inList, a SQL-friendly string-based representation
	 * (concatenated list) where each <tt>Object</tt> will be enclosed in single quotes and separated
	 * by a delimiter (inDelimiter). 
	 * 
	 * If an element in inList contains a null value, 
	 * '' (i.e. two single quotes) will be used in its place.
	 * 
	 * @param inList		An array of <tt>Objects</tt> to be converted into a SQL-friendly string-based list
	 * @param inDelimiter	A <tt>String</tt> to be used between each element in inList
	 * @return 				A SQL-friendly <tt>String</tt>-based representation of the contents of inList with 
	 * 						inDelimiter in between each element
	 */
	public static String singleQuoteAndJoin(Object[] inList, String inDelimiter) {
		
		AmgnStringBuilder listBuffer = new AmgnStringBuilder();
		listBuffer.setDelimeter(inDelimiter);
		if (inList != null) {
			for (Object obj : inList) {
				// Null elements become '' (an empty quoted value); the rest go through
				// singleQuote, so {"a", null} joined with "," gives 'a',''.
				listBuffer.delimitedAppend(obj != null ? singleQuote(obj) : "''");
			}
		}

		return listBuffer.toString();
	}

	/**
	 * Given a <tt>Collection</tt> of <tt>Object</tt>s inList, a SQL-friendly string-based representation
	 * (concatenated list) where each <tt>Object</tt> will be enclosed in single quotes and separated
	 * by a delimiter (inDelimiter). 
	 * 
	 * If an element in Collection<? extends Object> inList contains a null value, 
     * '' (i.e. two single quotes) will be used in its place.
	 * 
	 * @param inList		A <tt>Collection</tt>s of <tt>Objects</tt> to be converted into a SQL-friendly 
	 * 						string-based list
	 * @param inDelimiter	A <tt>String</tt> to be used between each element in inList
	 * @return 				A SQL-friendly <tt>String</tt>-based representation of the contents of inList with 
	 * 						inDelimiter in between each element
	 */
	public static String singleQuoteAndJoin(Collection<? extends Object> inList, String inDelimiter) {

		AmgnStringBuilder listBuffer = new AmgnStringBuilder();
		listBuffer.setDelimeter(inDelimiter);
		if (CollectionUtil.isSet(inList)) {
			for (Object obj : inList) {
				// Same element rules as the array overload; a null or empty collection gives
				// whatever the empty builder produces.
				listBuffer.delimitedAppend(obj != null ? singleQuote(obj) : "''");
			}
		}

		return listBuffer.toString();
	}

	/**
	 * Provide a nicely formatted paragraph. Note that any newline or carriage return 
	 * characters are stripped out and the spacing between words is a single space.
	 * 
	 * @param inString		The text to format into a paragraph
	 * @param inWidth		The width of the paragraph	
	 * @return				A nicely formatted paragraph
	 * 
	 * @see #toParagraph(String, int, int)
	 * @see #toParagraph(String, int, int, int)
	 */
	public static String toParagraph(String inString, int inWidth) {
		return toParagraph(inString, inWidth, 0, 0);
	}

	/**
	 * <p>
	 * Provide a nicely formatted paragraph. Note that any newline or carriage return
	 * characters are stripped out and the spacing between words is a single space.
	 * </p>
	 * <p>
	 * This method provides the ability to indent the paragraph
	 * </p>
	 * 
	 * @param inString
	 *            The text to format into a paragraph
	 * @param inWidth
	 *            The width of the paragraph
	 * @param inIndentCount
	 *            The number of spaces to indent the paragraph
	 * @return A nicely formatted and indented paragraph
	 * 
	 * @see #toParagraph(String, int)
	 * @see #toParagraph(String, int, int, int)
	 */
	public static String toParagraph(String inString, int inWidth, int inIndentCount) {
		return toParagraph(inString, inWidth, inIndentCount, inIndentCount);
	}

	/**
	 * <p>
	 * Provide a nicely formatted paragraph. Note that any newline or carriage return
	 * characters are stripped out and the spacing between words is a single space.
	 * </p>
	 * <p>
	 * This method provides the ability to use different indents for the first and following lines
	 * </p>
	 * 
	 * @param inString
	 *            The text to format into a paragraph
	 * @param inWidth
	 *            The width of the paragraph
	 * @param inFirstLineIndentCount
	 *            The number of spaces to indent the paragraph's first line
	 * @param inIndentCount
	 *            The number of spaces to indent the rest of the paragraph
	 * @return A nicely formatted and indented paragraph
	 * 
	 * @see #toParagraph(String, int)
	 * @see #toParagraph(String, int, int)
	 */
	public static String toParagraph(String inString, int inWidth, int inFirstLineIndentCount, int inIndentCount) {

		// Both indents must be smaller than inWidth; an indent equal to the width is rejected too.
		if ((inFirstLineIndentCount >= inWidth) || (inIndentCount >= inWidth)) {
			throw new RuntimeException("The line padding size cannot be greater than the max line length!");
		}

		// Get rid of any whitespace that might get in the way of splitting the paragraph into substrings
		inString = StringUtil.replace(inString, "\r\n", " ");
		// Runs after the "\r\n" pass, so a CRLF pair has already become one space rather than two.
		inString = StringUtil.replace(inString, "\r", " ");
		inString = StringUtil.replace(inString, "\n", " ");
		
		StringBuilder result = new StringBuilder();
		int sub = 0;
		int sup = 0;

		// Left padding at the first line of the paragraph
		if (inFirstLineIndentCount > 0) {
			result.append(catCharNTimes(' ', inFirstLineIndentCount));
		}
		
		// Left padding for every new line except the first for the paragraph
		String padding = catCharNTimes(' ', inIndentCount);
		
		// sup is the candidate break position for the first line, which holds inWidth -
		// inFirstLineIndentCount characters. inString must not be null: replace() hands null back
		// and length() then throws.
		sup = inWidth - inFirstLineIndentCount;
		
		if (sup >= inString.length()) {
			// When the rest fits on one line, sup is parked on the last character so the else
			// branch below takes everything to the end.
			sup = inString.length() - 1;
		}

		while (sup >= 0 && sup < inString.length()) {
			char b = inString.charAt(sup);

			// If the line from sub has reached its full width
			if (sup - sub == inWidth - (sub == 0 ? inFirstLineIndentCount : padding.length())) {

				// Find the end of the last word in the line
				while (!Character.isWhitespace(b)) {
					// Steps back to the nearest whitespace so the line ends between words.
					sup--;
					
					// The word is longer than the line: break it at its end instead
					if (sub == sup) {
						// Reached the line start without finding whitespace: the word is longer
						// than the line, so scan forward to its end and let the line overflow
						// rather than cut the word.
						b = inString.charAt(sup);
						
						while (!Character.isWhitespace(b)) {
							sup++;
							
							if (sup >= inString.length()) {
								break;
							}
							
							b = inString.charAt(sup);
						}
						break;
					}
					
					b = inString.charAt(sup);
				}
			} else {
				sup++;
			}

			// Add the substring of the line without trailing white space
			result.append(inString.substring(sub, sup).trim());
			// Get rid of trailing white space
			sup++;

			// Skips the whole run of whitespace so the next line starts on a word.
			while (sup < inString.length()) {
				b = inString.charAt(sup);

				if (Character.isWhitespace(b)) {
					sup++;
				} else {
					break;
				}
			}

			sub = sup;

			if (sub < inString.length()) {
				// Add a new line and left padding
				result.append(newLine);
				result.append(padding);
				// Continuation lines hold inWidth minus the indent. Example: toParagraph("aaa bbb
				// ccc", 5) breaks at index 3, then 7, giving "aaa", "bbb" and "ccc" joined by the
				// platform line separator.
				sup += (inWidth - padding.length());
				if (sup >= inString.length()) {
					sup = inString.length() - 1;
				}
			} else {
				break;
			}
		}

		return result.toString();
	}

	/**
	 * @param inString the string to "scramble"...  NOT VERY SECURE!
	 * @return the scrambled string
	 */
	public static String scramble(String inString) {
		
		char[] characters = inString.toCharArray();
		List<Object> tmpList = new ArrayList<Object>(characters.length);
		for (char character : characters) {
			tmpList.add(Character.valueOf(character));
		}
		// A new unseeded Random gives a different order on each call; the result is always a
		// permutation of the input characters with the same length.
		Collections.shuffle(tmpList, new Random());
		
		for (int index = 0; index < characters.length; index++) {
			characters[index] = (Character) tmpList.get(index);
		}
		
		return new String(characters);
	}
	
	public static String catStringNTimes(CharSequence inString, int inNum) {
		// inNum must not be negative, and inString.length() * inNum must fit in an int; a negative
		// capacity makes StringBuilder throw NegativeArraySizeException.
		StringBuilder result = new StringBuilder(inString.length() * inNum);

		for (int i = 0; i < inNum; i++) {
			result.append(inString);
		}

		return result.toString();
	}

	public static String catCharNTimes(char inChar, int inNum) {
		// inNum must not be negative, since it is used directly as the StringBuilder capacity.
		StringBuilder result = new StringBuilder(inNum);

		for (int i = 0; i < inNum; i++) {
			result.append(inChar);
		}

		return result.toString();
	}
	
	public static String generateSeparatedList(Collection<? extends Object> coll, String inSeperator) {
		// coll must not be null; there is no CollectionUtil check as in join().
		return generateSeparatedList(coll.iterator(), inSeperator);
	}
	
	public static String generateSeparatedList(Iterator<? extends Object> inIter, String inSeperator) {
		AmgnStringBuilder rval = new AmgnStringBuilder();
		rval.setDelimeter(inSeperator);

		while (inIter.hasNext()) {
			Object obj = inIter.next();

			if (obj != null) {
				rval.delimitedAppend(obj.toString());
			} else {
				// Null elements appear as the text "null" here, whereas join() writes "" for them.
				rval.delimitedAppend("null");
			}
		}

		return rval.toString();
	}
	
	public static String generateSeparatedList(Object[] inObjArray, String inSeperator) {
		return generateSeparatedList(Arrays.asList(inObjArray), inSeperator);
	}
	
	public static String readFirstLine(String inCharSequence) {
		
		if (inCharSequence == null) {
			return null;
		} else if (inCharSequence.equals("")) {
			// Empty input is answered directly because BufferedReader.readLine() returns null when
			// there is nothing to read.
			return "";
		} else {
			BufferedReader reader = new BufferedReader(new StringReader(inCharSequence));
			try {
				// readLine stops at "\n", "\r" or "\r\n" and drops the terminator, so "ab\r\ncd"
				// gives "ab".
				String rval = reader.readLine();
				reader.close();
				return rval;
			} catch (IOException e) {
				//should never be
				throw new ProgrammingException("It should never happen that a StringReader has a problem");
			}
		}
	}
	
	/**
	 * Wrap an <tt>Object</tt> in single quotes
	 * @param inObj		The object to wrap in single quotes
	 * @return			The object wrapped in single quotes
	 */
	public static String singleQuote(Object inObj) {
		// Embedded single quotes are backslash-escaped, so O'Neil becomes 'O\'Neil'. Null stays
		// null rather than becoming "''".
		return inObj != null ? ( "'" + escape(inObj.toString(),  sSingleQuoteChar) + "'") : null;
	}
	
	/**
	 * Wrap a <tt>CharSequence</tt> in single quotes
	 * @param inCS		The <tt>CharSequence</tt> to wrap in single quotes
	 * @return			The charSequence wrapped in single quotes
	 */
	public static String singleQuote(CharSequence inCS) {
		return inCS != null ? ( "'" + escape(inCS,  sSingleQuoteChar) + "'") : null;
	}
	
	/**
	 * Wrap a <tt>CharSequence</tt> in double quotes
	 * @param inCS		The <tt>CharSequence</tt> to wrap in double quotes
	 * @return			The charSequence wrapped in double quotes
	 */
	public static String doubleQuote(CharSequence inCS) {
		// Only '"' is escaped; other characters, backslashes included, are copied as they are.
		return inCS != null ? ( "\"" + escape(inCS,  sDoubleQuoteChar) + "\"") : null;
	}
	
	/**
	 * Insert the given sub-string at the given interval within the string. Allows inserting into a 
	 * string every fifth character, or every 4th char, etc...
	 * 
	 * @param inString the string to insert into
	 * @param inInterval interval to insert at (8 inserts after every 8 characters)
	 * @param inSubstring what to insert
	 * @return the original string with the given string inserted at the desired points
	 */
	public static String insertSubstringAtIntervals(String inString, Integer inInterval, String inSubstring) {
		// A null Integer is rejected with a message instead of failing on unboxing.
		if (null == inInterval) {
			throw new NullPointerException("Interval cannot be null.");
		}
		
		return insertSubstringAtIntervals(inString, inInterval.intValue(), inSubstring);
	}
	
	/**
	 * Insert the given sub-string at the given interval within the string. Allows inserting into a 
	 * string every fifth character, or every 4th char, etc...
	 * 
	 * @param inString the string to insert into
	 * @param inInterval interval to insert at (8 inserts after every 8 characters)
	 * @param inSubstring what to insert
	 * @return the original string with the given string inserted at the desired points
	 */
	public static String insertSubstringAtIntervals(String inString, int inInterval, String inSubstring) {
		String rval = inString;
		
		// An interval of zero would never advance currentIndex below, and a negative one would
		// move it backwards, so both are rejected.
		if (inInterval < 1) {
			throw new RuntimeException("Interval must be > 0");
		}
		
		// A null inString or inSubstring returns inString unchanged.
		if (null != inString && null != inSubstring) {
			StringBuilder workingBuffer = new StringBuilder();
			int currentIndex = 0;
			int pickupLength = 0;
			int inStringLength = inString.length();
			
			for (currentIndex = 0, pickupLength = 0; currentIndex < inStringLength; ) {
				// Example: ("abcdefgh", 3, "-") gives "abc-def-gh"; no separator follows the final
				// chunk, so ("abcdef", 3, "-") gives "abc-def".
				pickupLength = currentIndex + inInterval;
				
				if (pickupLength >= inStringLength) {
					pickupLength = inStringLength;
				}
				
				workingBuffer.append(inString.substring(currentIndex, pickupLength));
				currentIndex += inInterval;
				
				if (currentIndex < inStringLength) {
					workingBuffer.append(inSubstring);
				}
			}
			
			rval = workingBuffer.toString();
		}
		
		return rval;
	}
	
	/**
	 * Trim off the given characters before and after the input string
	 * 
	 * @param inString string to trim off
	 * @param inCharacter character to trim out of the string
	 * @return the string with characters trimmed from before and after.
	 */
	public static String trim(String inString, char inCharacter) {
		char inStringChArray[] = inString.toCharArray();
		int afterEndIndex;
		int beforeStartIndex = 0;
		
		// Scans from the end for the last character to keep; it stays -1 when every character
		// equals inCharacter.
		for (beforeStartIndex = inStringChArray.length - 1; beforeStartIndex >= 0; beforeStartIndex--) {
			if (inStringChArray[beforeStartIndex] != inCharacter) break;
		}
		
		for (afterEndIndex = 0; afterEndIndex < (beforeStartIndex + 1); afterEndIndex++) {
			if (inStringChArray[afterEndIndex] != inCharacter) break;
		}
		
		// Example: trim("xxabxx", 'x') gives "ab"; input made only of inCharacter, or empty input,
		// gives "". A null inString throws.
		return inString.substring(afterEndIndex, beforeStartIndex + 1);
	}
	
	/**
	 * @param inString the string to truncate, may be null
	 * @param inTruncateLength the maximum length of the result
	 * @return the string cut to at most inTruncateLength characters, or null for null input
	 */
	public static String truncate(String inString, int inTruncateLength) {
		String rval = inString;
		
		if (null == inString) {
			rval = null;
		} else if (inString.length() > inTruncateLength) {
			// A negative inTruncateLength with non-empty input makes substring throw.
			rval = inString.substring(0, inTruncateLength);
		}
		
		return rval;
	}
	
    /** 
	 * Given a string and a suffix (a regular expression), this method will return the 
	 * original string with the suffix removed from its end.
	 * <p>
	 * For example, removeSuffix("abcd", "cd") will return "ab", 
     * whereas removeSuffix("abcde", "cd") will return "abcde".
	 * 
	 * @param inStr 	The string to remove the suffix from
	 * @param inSuffix	The suffix pattern to remove
	 * 
	 * @return The suffix removed string
	 */
	public static String removeSuffix(String inStr, String inSuffix) {
		String result = inStr;
		// inSuffix is a regular expression, not literal text; "$" is added unless already present
		// so it must match at the very end. Example: removeSuffix("file.txt", "\\.txt") gives
		// "file".
		String pattern = "^(.*)" + inSuffix;
		
		if (!pattern.endsWith("$")){
		    pattern = pattern + "$";
		}
		
        Matcher matcher = Pattern.compile(pattern).matcher(inStr);
        if (matcher.matches()) {
        	// The greedy (.*) takes as much as it can, so a variable-length suffix removes as
        	// little as possible: removeSuffix("abccc", "c+") gives "abcc". "." does not match
        	// line terminators, so input containing one never matches and comes back unchanged.
        	result = matcher.group(1);
        }
		
		return result;
	}
	
    /**
     * Simply a method to convert objects to a string. If the object is null, an empty string is returned.
     * 
     * @param inObject the object to get the string value of.
     * @return the string value of the object
     */ 
    public static String toStringNoNull(Object inObject) {
        return (inObject != null ? inObject.toString() : "");
    }
    
    /**
     * Remove quotes from a surrounding a string - absence of quotes will return the string untouched
     * 
     * @param inString string to unquote
     * @return unquoted string
     */
    public static String unquote(String inString) {
    	String result = inString;
    	
    	if (isQuoted(inString)) {
    		// Drops exactly the first and last characters, only when isQuoted accepts the string.
    		result = inString.substring(1, inString.length() - 1);
    	}
    	
    	return result;
    }
    
    /**
     * @param inString string to check
     * @return whether or not the string is single or double quoted
     */
    public static boolean isQuoted(String inString) {
    	boolean result = false;
    	
    	if (isSet(inString)) {
    		if (sSingleQuotedPattern.matcher(inString).matches()) {
    			int index = 1;
    			
    			while ((index = inString.indexOf(index, '\'')) > 0 && (index < inString.length() - 1) && (index <= 0 || inString.charAt(index - 1) == '\\')); // Gotta escape check...
    			
    			if (index == -1) {
    				result = true;
    			}
    		} else if (sDoubleQuotedPattern.matcher(inString).matches()) {
    			int index = 1;
    			
    			while ((index = inString.indexOf(index, '"')) > 0 && (index < inString.length() - 1) && (index <= 0 || inString.charAt(index - 1) == '\\')); // Gotta escape check...
    			
    			if (index == -1) {
    				result = true;
    			}
                }
            }
        
        return result;
        }

    /**
     * Escape special characters with a backslash.
     * @param inCharSequence  CharSequence to escape.
     * @param inEscapables    Characters to escape.
     * @return the escaped CharSequence
     */
    public static String escape(CharSequence inCharSequence, char[] inEscapables) {
    	Collection<Character> tmp = new HashSet<Character>();
    	
    	if( inEscapables != null ) {
    		for( char escapeChar : inEscapables ) {
    			tmp.add(escapeChar);
    		}
    	}
        return escape(inCharSequence, tmp);
    }

    /**
     * Escape special characters with a backslash.
     * @param inCharSequence  CharSequence to escape.
     * @param inEscapables    Characters to escape.
     * @return the escaped CharSequence
     */
    public static String escape(CharSequence inCharSequence,  Collection<Character> inEscapables) {
        StringBuilder sb = new StringBuilder();

        if (inCharSequence != null) {
            for (int i = 0; i < inCharSequence.length(); i++) {
                char c = inCharSequence.charAt(i);
                // inEscapables must not be null here; the char[] overload turns a null array into
                // an empty set. A null inCharSequence gives "", not null.
                if (inEscapables.contains(c)) {
                    sb.append("\\");
                }
                sb.append(c);
            }
        }

        return sb.toString();    	
    }
    
    
	/**
	 * Utility method to get a hex string for a byte array
	 * 
	 * @param inByteArray		A byte array to get a hex string for.
	 * @return					A hex string for a byte array
	 */
	public static String toHexString(byte[] inByteArray) {
		int len = inByteArray.length;
		// Two hex characters per byte.
		char[] out = new char[len << 1];

		// Loop through and convert each byte to a two digit hex string
		for (int i = 0, j = 0; i < len; i++) {
			// Masking with 0xF0 before the unsigned shift keeps the sign bits of a negative byte
			// out of the index: (byte)0xAB is -85, 0xA0 after the mask, 10 after the shift, so
			// 'a'. Output is lowercase, e.g. {0x0A, (byte)0xFF} gives "0aff".
			out[j++] = sHexDigits[(0xF0 & inByteArray[i]) >>> 4];
			out[j++] = sHexDigits[0x0F & inByteArray[i]];
		}

		return new String(out);
	}

	/**
	 * Takes a string of hex digits and converts it back to a byte array. 
	 * The string input can be converted back to the original byte array using the 
	 * {@link #toHexString(byte[])} method.
	 * 
	 * @param inString String to convert back to a byte array.
	 * @return The byte array that corresponds to the hex digit string.
	 */
	public static byte[] hexStringToByteArray(String inString) {
		
		// Each byte needs two digits, so an odd length is rejected; a non-hex character makes
		// parseInt throw NumberFormatException.
		if (inString.length() % 2 != 0) {
			throw new IllegalArgumentException("Input string must contain an even number of characters");
		}
		
		byte[] outByteArray = new byte[inString.length() / 2];
		char[] chArray = inString.toCharArray();
		for (int i = 0; i < chArray.length; i+= 2) {
			
			StringBuilder nibble = new StringBuilder(2);
			// Get the two adjacent characters that represent a byte in hex
			nibble.append(chArray[i]).append(chArray[i + 1]);
			// parseInt yields 0..255 and the cast wraps values above 127, e.g. "ff" becomes -1,
			// which toHexString turns back into "ff". Upper and lower case digits both parse.
			outByteArray[i / 2] = (byte) Integer.parseInt(nibble.toString(), 16);
		}
		
		return outByteArray;
	}

	/**
	 * Utility method to determine whether a provided string represents a hexadecimal number
	 * @param inStringToCheck - String to be checked
	 * @return boolean to indicate whether or not the string represents a hexadecimal value (0-9, ABCDEF)
	 */
	public static boolean isHex(String inStringToCheck) {
		
		boolean result = false;
		
		if (isSet(inStringToCheck)) {
			result = true;
			
			String s = inStringToCheck.toUpperCase();
			// An optional leading "#" is skipped; the rest is not trimmed, so spaces make the
			// result false even though isSet ignores them. A lone "#" gives true because no
			// characters are left to reject.
			if (s.startsWith("#")) s = s.substring(1);
			
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Character.isDigit accepts any Unicode decimal digit, not only 0-9.
				if (!Character.isDigit(c) && "ABCDEF".indexOf(c) < 0) return false;  
			}
		}
		
		return result;
	}
}
