package com.pelbetor.seattle.util;

import java.io.PrintWriter;
import java.text.DecimalFormat;

/**
 * Printf-style formatter. Handles %% plus the flags '-', '+', ' ' and '0', an optional width and
 * precision (either may be '*'), and the conversions s, c, d, ld, f and e; any other conversion
 * throws a RuntimeException.
 */
public class Format {
	private String 					formatString;
	private FormatArgumentList 		args;
	private StringBuffer 			string = new StringBuffer();
	private char[]					formatChars;
	private int						argIndex = 0;
	private StringBuffer				tempBuffer = new StringBuffer(2);
	private static final boolean	RIGHT = true;
	private static final boolean	LEFT = false;
	
	
	/**
	 * Each vararg becomes one argument, consumed in order by the specifiers, including '*'
	 * dimensions.
	 */
	public Format(String formatString, Object... args){
		this.formatString = formatString;
		this.args = new FormatArgumentList();
		
		for(Object o : args){
			this.args.add(o);
		}
	}
	
	public Format(String formatString, FormatArgumentList args){
		this.formatString = formatString;
		this.args = args;
	}
	
	public static String sprintf(String s, Object... args){
		return new Format(s, args).sprintf();
	}
	
	public static String sprintf(String s, FormatArgumentList args){
		return new Format(s, args).sprintf();
	}
	
	public String sprintf(){
		//build the string to return
		string.setLength(0);
		argIndex = 0;
		
		//split format request in array
		formatChars = formatString.toCharArray();
		
		//loop through char array looking for a '%'
		for(int i=0; i < formatChars.length; i++){
			if(formatChars[i] == '%'){
				// A trailing '%' has no conversion character to read, so it is rejected here.
				if(i == formatChars.length - 1){ //if % is last character
					throw new RuntimeException("Malformed format string '" + formatString + "'.");
				}
				// processSpecifier returns the index of the last character it consumed, so the
				// loop's i++ resumes just after the specifier.
				i = processSpecifier(++i);
			}else{
				string.append(formatChars[i]);
			}
		}
		
		//return string
		return string.toString();
	}
	
	public static void printf(String s, FormatArgumentList args){
		new Format(s, args).printf();
	}
	
	public void printf(){
		System.out.print(sprintf());
	}
	
	public static void fprintf(PrintWriter pw, String s, FormatArgumentList args){
		new Format(s, args).fprintf(pw);
	}

	public void fprintf(PrintWriter pw){
		pw.print(sprintf());
	}
	
	/**
	 * Flags are recognised only in the order '-', '+', ' ', '0', each at most once; "%0-5d"
	 * therefore reaches '-' as the conversion and throws.
	 */
	private int processSpecifier(int i){
		//store a % in the string if that's what it is
		if(formatChars[i] == '%'){
			string.append(formatChars[i]);
			return i;
		}
		
		//
		//Parse flags
		//
		
		//handle justification
		boolean justify = RIGHT;
		if(formatChars[i] == '-'){
			justify = LEFT;
			i++;
		}
		
		//handle sign specifier
		boolean signF = false;
		if(formatChars[i] == '+'){
			signF = true;
			i++;
		}
		
		//handle space specifier: the space is copied into the output as-is
		if(formatChars[i] == ' '){
			// It lands before any padding of the field, so "% 5d" of 42 gives a space followed by
			// "   42".
			string.append(formatChars[i++]);
		}
		
		//handle zero padding flag
		boolean zPadded = false;
		if(formatChars[i] == '0'){
			zPadded = true;
			i++;
		}
		
		//
		// Parse Dimensions
		//
		
		Integer dim1 = null;
		if(formatChars[i] == '*'){
			// A '*' width takes the next argument, which must be an Integer, ahead of the value it
			// applies to.
			dim1 = (Integer)this.args.elementAt(this.argIndex++);
			i++;
		}else{
			
			//parse width
			tempBuffer.setLength(0);
			while(Character.isDigit(formatChars[i]) && i < formatChars.length) tempBuffer.append(formatChars[i++]);
			
			//set width
			if(tempBuffer.length() > 0) dim1 = new Integer(tempBuffer.toString());
			
		}
		
		//
		//Parse precision
		//
		Integer dim2 = null;
		// A '.' with no digits after it leaves the precision unset.
		if(formatChars[i] == '.'){
			
			//increment to next character
			i++;
			
			if(formatChars[i] == '*'){
				dim2 = (Integer)this.args.elementAt(this.argIndex++);
				i++;
			}else{
			
				//check precision
				tempBuffer.setLength(0);
				while(Character.isDigit(formatChars[i]) && i < formatChars.length) tempBuffer.append(formatChars[i++]);
				
				//set precision
				if(tempBuffer.length() > 0) dim2 = new Integer(tempBuffer.toString());
				
			}
		}
		
		
		//get conversion type specifier and handle accordingly
		if(formatChars[i] == 's'){
			
			// %s needs a String or null; other types fail the cast.
			formatString((String)this.args.elementAt(this.argIndex++), dim1, dim2, justify);
			
		}else if(formatChars[i] == 'c'){
			
			String valString = null;
			// %c needs a Character or null; null prints like an empty string.
			Character valChar = (Character)args.elementAt(this.argIndex++);
			if(valChar!=null) valString=valChar.toString();
			formatString(valString, dim1, dim2, justify);
			
		}else if(formatChars[i] == 'd'){
			
			formatLong(this.args.elementAt(this.argIndex++), dim1, dim2, justify, zPadded, signF);
			
		}else if(formatChars[i] == 'l'  && formatChars[i+1] == 'd'){
			
			//skip past the 'l' character
			i++;
			
			formatLong(this.args.elementAt(this.argIndex++), dim1, dim2, justify, zPadded, signF);
			
		}else if(formatChars[i] == 'f'){
			
			Object value = this.args.elementAt(this.argIndex++);
			Double doubleValue = null;
			// Any argument whose toString parses as a double is accepted, e.g. Integer 3 becomes
			// 3.0; other text throws NumberFormatException.
			if(value != null) doubleValue = new Double(value.toString());
			
			formatFloat(doubleValue, dim1, dim2, justify, zPadded, signF);
			
		}else if(formatChars[i] == 'e'){
			
			Object value = this.args.elementAt(this.argIndex++);
			Double doubleValue = null;
			if(value != null) doubleValue = new Double(value.toString());
			
			formatExp(doubleValue, dim1, dim2, justify, zPadded, signF);
			
		}else{
			String errMesg = "'" + formatChars[i] + "' is not ";
			errMesg += "a supported conversion type specifier.";
			throw new RuntimeException(errMesg);
		}
		
		return i;
	}
	
	/**
	 * Null prints as an empty string. A precision caps the length: "%.3s" of "abcdef" gives "abc"
	 * and "%5.3s" gives "  abc". Width alone never cuts a longer string.
	 */
	private void formatString(String s, Integer dim1, Integer dim2, boolean justify){
		
		//handle null case
		if(s == null) s = "";
		
		//handle case where a dimension was specified
		if(dim1 != null){
			
			//handle width spec
			int c = dim1.intValue();
			
			//handle max num chars to print
			if(dim2!=null && s.length() > dim2.intValue()) s = s.substring(0, dim2.intValue());
			
			if(s.length() >= c){
				
				//handle case where string does not need padding
				string.append(s);
			
			}else if(justify == LEFT){
				
				//handle case where string is to be left justified
				string.append(s);
				for(int i=0; i < (c - s.length()); i++){
					string.append(" ");
				}
			
			}else if(justify == RIGHT){
				
				//handle case where string is to be right justified
				for(int i=0; i < (c - s.length()); i++){
					string.append(" ");
				}
				string.append(s);
			
			}
		
		//handle case where no width was specified
		}else if(dim2 != null && s.length() > dim2.intValue()){
			
			//handle max num chars to print
			string.append(s.substring(0, dim2.intValue()));
		
		//handle case where string is to be printed with no nonsense
		}else{
			
			//handle case where string does not need padding
			string.append(s);
		
		}
	}
	
	
	private void formatInt(Integer v, Integer width, Integer precision, boolean justify, boolean zPad, boolean signF){
		
		//handle null case
		if(v == null){
			if(width != null){
				for(int i=0; i<width.intValue(); i++) string.append(" ");
			}
			return;
		}
		
		int value = v.intValue();
		
		//bust off an eventual sign
		Character sign = null;
		if(signF  && value > 0){
			sign = new Character('+');
		}else if(value < 0){
			sign = new Character('-');
			value = -value;
		}
		String s = value + "";
		
		//do padding/truncation if width was specified
		if(width != null){
			
			int charsToPad = width.intValue() - s.length();
			int leftZeroPad = 0;
			
			//handle precision the case where precision was specified
			if(precision != null && s.length() < precision.intValue()){
				leftZeroPad = precision.intValue() - s.length();
				charsToPad -= leftZeroPad;
			}else if(zPad){
				leftZeroPad = charsToPad;
				charsToPad = 0;
			}
			
			//account for the sign char if necessary
			if(sign != null) charsToPad--;
			
			//handle right justified request 
			if(justify == RIGHT){
				for(int i=0; i < charsToPad; i++){
					string.append(" ");
				}
			}
			
			//insert sign character
			string.append(sign != null ? sign.toString() : "");
			
			//handle left zero padding
			for(int i=0; i < leftZeroPad; i++) string.append("0");
			
			//write out actual number
			string.append(value);
			
			//handle left justified request
			if(justify == LEFT){
				for(int i=0; i < charsToPad; i++){
					string.append(" ");
				}
			}
			
		}else if(precision != null && s.length() < precision.intValue()){
			
			//insert sign character
			string.append(sign != null ? sign.toString() : "");
			
			//handle precision
			for(int i=0; i<(precision.intValue() - s.length()); i++) string.append("0");
			
			//write out the value
			string.append(value);
			
		}else{
			
			//write out sign and number with no fancy trimmings
			string.append((sign != null ? sign.toString() : "") + value);
		}
	}

	
	/**
	 * Takes any object whose toString parses as a double and drops the fraction: "7.9" prints as
	 * 7. A null argument prints as width spaces, or nothing.
	 */
	private void formatLong(Object o, Integer width, Integer precision, boolean justify, boolean zPad, boolean signF){
		
		//handle null case
		if(o == null){
			if(width != null){
				for(int i=0; i<width.intValue(); i++) string.append(" ");
			}
			return;
		}
		
		//handle number case - ints and longs handled alike
		long value = (o instanceof Long || o instanceof Integer) ? ((Number)o).longValue() : new Double(o.toString()).longValue();
		
		//bust off an eventual sign
		Character sign = null;
		// Zero gets no '+' even with the '+' flag.
		if(signF  && value > 0){
			sign = new Character('+');
		}else if(value < 0){
			sign = new Character('-');
			value = -value;
		}
		String s = value + "";
		
		//do padding/truncation if width was specified
		if(width != null){
			
			// Example "%6.3d" of 5: charsToPad 5, leftZeroPad 2, charsToPad 3, giving "   005";
			// with '+' one fewer space: "  +005".
			int charsToPad = width.intValue() - s.length();
			int leftZeroPad = 0;
			
			//account for the sign char if necessary
			if(sign != null) charsToPad--;
			
			//handle precision the case where precision was specified
			if(precision != null && s.length() < precision.intValue()){
				leftZeroPad = precision.intValue() - s.length();
				charsToPad -= leftZeroPad;
			}else if(zPad){
				// Zero padding replaces all spaces, e.g. "%05d" of 42 gives "00042"; a precision
				// takes priority over it.
				leftZeroPad = charsToPad;
				charsToPad = 0;
			}
			
			//handle right justified request 
			if(justify == RIGHT){
				for(int i=0; i < charsToPad; i++){
					string.append(" ");
				}
			}
			
			//insert sign character
			string.append(sign != null ? sign.toString() : "");
			
			//handle left zero padding
			for(int i=0; i < leftZeroPad; i++) string.append("0");
			
			//write out actual number
			string.append(value);
			
			//handle left justified request
			if(justify == LEFT){
				for(int i=0; i < charsToPad; i++){
					string.append(" ");
				}
			}
			
		}else if(precision != null && s.length() < precision.intValue()){
			
			//insert sign character
			string.append(sign != null ? sign.toString() : "");
			
			//handle precision
			for(int i=0; i<(precision.intValue() - s.length()); i++) string.append("0");
			
			//write out the value
			string.append(value);
			
			
		}else{
			
			//write out sign and number with no fancy trimmings
			string.append((sign != null ? sign.toString() : "") + value);
		}
	}
	
	/**
	 * Null prints as width spaces, or nothing. Negative values are made positive here and the sign
	 * is prepended to the formatted digits.
	 */
	private void formatFloat(Double v, Integer width, Integer precision, boolean justify, boolean zPad, boolean signF){

		//handle null case
		if(v == null){
			if(width != null){
				for(int i=0; i<width.intValue(); i++) string.append(" ");
			}
			return;
		}
		
		double value = v.doubleValue();
		
		//handle a sign on the number if necessary
		Character sign = null;
		if(signF  && value > 0){
			sign = new Character('+');
		}else if(value < 0){
			sign = new Character('-');
			value *= -1;
		}
		
		// '0' makes the integer digits in the DecimalFormat pattern required, '#' makes them
		// optional, so only right-justified zero-padded output gets leading zeros from the
		// pattern.
		int padChar = zPad && justify==RIGHT ? '0' : '#';
		
		tempBuffer.setLength(0);
		
		//handle width
		if(width != null){
			
			int dim1 = width.intValue();
			
			String s = "";
			
			if(precision != null){
			
				// The pattern is sized to the width: "%8.2f" builds "####0.00", so 3.14159 gives
				// "3.14", then padded to "    3.14"; "%08.2f" of -3.14159 builds "0000.00" and
				// yields "-0003.14".
				int dim2 = precision.intValue();
			
				//figure out number of leftpads
				int chars = dim1 - dim2 - 1 - (sign != null ? 1 : 0);
				
				//pad the whole number
				for(int i=0; i < (chars-1); i++){
					tempBuffer.append((char)padChar);
				}
				tempBuffer.append("0.");
				
				//pad the precision
				for(int i=0; i < dim2; i++){
					tempBuffer.append("0");
				}
				
				//write to string
				DecimalFormat fmt = new DecimalFormat(tempBuffer.toString());
				
				s = (sign != null ? sign.toString() : "") + fmt.format(value);
				
			}else{
				// Without precision the value prints as Double.toString gives it, e.g. 1.5 or
				// 1.0E10.
				s = (sign != null ? sign.toString() : "") + value;
			}
			
			//pad string to width if necessary
			if(s.length() < dim1){
				if(justify == RIGHT){
					for(int i=0; i<(dim1 - s.length()); i++) string.append(" ");
					string.append(s);
				}else{
					// Left-justified: zero padding does not apply, so the pad is spaces.
					string.append(s);
					for(int i=0; i<(dim1 - s.length()); i++) string.append(" ");
				}
			}else{
				string.append(s);
			}
			
		}else if(precision!=null){
			// Pattern "0.00" keeps one integer digit, so 0.5 prints as "0.50" and 3.14159 as "3.14".
			int dig = precision.intValue();
			tempBuffer.append("0.");
			
			for(int i=0; i < dig; i++){
				tempBuffer.append("0");
			}
			
			DecimalFormat fmt = new DecimalFormat(tempBuffer.toString());
			
			String s = fmt.format(value);
			
			string.append((sign != null ? sign.toString() : "") + s);
			
		}else{
			
			String s = value + "";
			string.append((sign != null ? sign.toString() : "") + s);
		}
		
	}
	
	/**
	 * Builds d.ddddddE±dd from the Double.toString text: 123.45 gives "1.234500E02", 0.00123 gives
	 * "1.230000E-03", 0.0 gives "0.000000E00". Null prints as width spaces, or nothing.
	 */
	private void formatExp(Double number, Integer width, Integer precision, boolean justify, boolean zPad, boolean signF){
		
		//handle null case
		if(number == null){
			if(width != null){
				for(int i=0; i<width.intValue(); i++) string.append(" ");
			}
			return;
		}
		
		String num = number.toString();
		int indexOfE = num.indexOf("E");
		String pre = null;
		String exp = null;
		int expInt = 0;
		
		//break off the number and exponent parts
		if(indexOfE>0){
			pre = num.substring(0, indexOfE);
			exp = num.substring(indexOfE + 1);
			expInt = Integer.parseInt(exp);
		}else{
			pre = num;
			expInt = 0;
		}
		
		int sigDigs = 7;
		// Precision counts digits after the point, so significant digits are precision + 1; the
		// default 7 matches six decimals.
		if(precision != null ) sigDigs = precision.intValue() + 1;
		
		//check for decimal in pre
		int aPost = pre.indexOf(".") + 1;
		if(-1 == aPost) aPost = pre.length();
		
		int firstSigDigPlace = 1;

		//construct digit string
		StringBuffer digitBuf = new StringBuffer();
		for(int i=0; i < pre.length(); i++){
			char c = pre.charAt(i);
			// Leading zeros, the sign and the '.' are skipped until the first digit 1-9.
			if(0==digitBuf.length()){
				//still looking for first non-zero char
				if(c>'0' && c<= '9'){
					digitBuf.append(c);
					firstSigDigPlace = i + 1;
				}
				
			}else{
				
				//only want to add values to buffer until it has the max digits
				if(c >='0' && c<='9'){
					if(digitBuf.length() == sigDigs){
						//if last digit is  >= 5 then round up
						if(c >= '5'){
							long val = Long.parseLong(digitBuf.toString()) + 1;
							digitBuf = new StringBuffer(val + "");
						}
						break;
					}else{
						digitBuf.append(c);
					}
				}
			}
		}
		
		//adjust the the exponent
		
		//the first logic block is for the cases where a value is less than 1, the second for greater than or equal to 1
		//need to adjust the exponent
		if(firstSigDigPlace > aPost){
			aPost++;
		}
		expInt += (aPost - firstSigDigPlace - 1);
		
		//need to truncate the sig digit string (rounding may have added a digit) or pad it with zeros
		if(digitBuf.length() > sigDigs){
			digitBuf.setLength(sigDigs);
			expInt++;
		}else if(sigDigs > digitBuf.length()){
			int c = digitBuf.length();
			for(; c < sigDigs; c++){
				digitBuf.append("0");
			}
		}
		
		// The point always follows the first digit; digitBuf holds exactly sigDigs digits here.
		digitBuf.insert(1, '.');
		
		//want to prepend the sign value if it was number with -'ve sign
		if(number < 0){
			digitBuf.insert(0, "-");
		}else if(signF == true){
			digitBuf.insert(0, "+");
		}
		
		digitBuf.append("E");
		
		//want to push a -'ve sign on the exponent if expInt < 0
		if(expInt < 0){
			digitBuf.append("-");
		}
		
		int absExp = Math.abs(expInt);
		
		//want to pre-pend a 0 to the exponent if it's value < 10
		if(absExp < 10){
			digitBuf.append("0");
		}
		
		digitBuf.append(absExp);
		
		//format to width
		if(width != null && digitBuf.length() < width.intValue()){
			int pads = width.intValue() - digitBuf.length();
			if(justify==RIGHT){
				for(int i=0; i < pads; i++){
					digitBuf.insert(0, " ");
				}
				
			}else{
				for(int i=0; i < pads; i++){
					digitBuf.append(" ");
				}
				
			}
			
		}
		
		string.append(digitBuf.toString());
		
	}
}
