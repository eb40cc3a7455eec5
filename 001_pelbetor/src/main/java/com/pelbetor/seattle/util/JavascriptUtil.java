/*
 * Builds browser-side JavaScript as Java strings for embedding in HTML pages. wrapJavascriptInTag
 * places any script text inside a SCRIPT element. Each other method returns the source of one or
 * more JavaScript functions: trimming and percent-encoding strings, inserting options into select
 * lists, opening popup, tooltip and error windows, and showing status-bar or layer tooltips. No
 * Java state is kept, so results can be concatenated and wrapped together. The generated scripts
 * do share page globals: IE and NS come from the tooltip script, and msgWindow is used by
 * openTooltip, closeTooltip and popupError.
 */
package com.pelbetor.seattle.util;

public class JavascriptUtil
{   
    // Convenience field
    private static final String NL = System.getProperty("line.separator");

    /**
     * Method to wrap generated javascript in a TAG.
     */
    public static String wrapJavascriptInTag(final String inScript)
    {                          
        StringBuffer buffer = new StringBuffer();   
        // The blank lines after the opening tag only separate it from the script in the page
        // source.
        buffer.append( "<SCRIPT LANGUAGE='Javascript1.2'>\n\n" );
        // The script is inserted as given with no newline added after it, so the closing tag
        // follows its last character directly; a null inScript appends the text null, as
        // StringBuffer does for null.
        buffer.append( inScript );
        buffer.append( "</SCRIPT>\n\n" );
        return( buffer.toString() );
    }

    /**
     * Returns a JavaScript trim function that strips leading whitespace with one regex and
     * trailing whitespace with a second, so '  ab c ' becomes 'ab c' and inner spaces stay.
     */
    public static String composeTrim()
    {
        StringBuffer buffer = new StringBuffer();
        // Each doubled backslash in the Java literal emits one backslash, so the script receives
        // the regex class \s.
        buffer.append("// ------------------------------------------------------"  + "\n" +
         "function trim(inString)"                                                + "\n" +
         "{"                                                                      + "\n" + "\n" +
         "   outString = inString.replace(/^\\s+/, '');"                          + "\n" +
         "   outString = outString.replace(/\\s+$/, '');"                         + "\n" +
         "   return outString;"                                                   + "\n" +
         "}"                                                                      + "\n" + "\n");

        return buffer.toString();
    }

    /**
     * Returns a JavaScript function named escape that chains one global regex replace per listed
     * character, alternating between two temporaries so each step reads the previous result; the
     * last step leaves the answer in newString1, which is returned.
     */
    public static String composeEscape()
    {
        StringBuffer buffer = new StringBuffer();
        // For input 'a b!%', the percent step gives 'a b!%25', the whitespace step gives
        // 'a%20b!%25', and '!' gives 'a%20b%21%25'; letters, digits and unlisted characters pass
        // through, and any whitespace, tab or newline included, becomes %20.
        buffer.append("// ------------------------------------------------------"  + "\n" +
         "function escape(stringToSafe)" 											 + "\n" +
         "{" 																		 + "\n" + "\n" +
         "   // Replace '%' with '%25'" 											 + "\n" +
         "   // Note that this has to be the first thing that we replace" 		 + "\n" +
         "   // because it is present in the replacement codes" 					 + "\n" +
         "   newString1 = stringToSafe.replace(/\\%/g, '%25');" 					 + "\n" + "\n" +
         "   // Replace spaces with '%20'" 										 + "\n" +
         "   newString1 = newString1.replace(/\\s/g, '%20');" 					     + "\n" + "\n" +
         "   // Replace '!' with '%21'" 											 + "\n" +
         "   newString2 = newString1.replace(/\\!/g, '%21');" 						 + "\n" + "\n" +
         "   // Replace '\"' with '%22'" 											 + "\n" +
         "   newString1 = newString2.replace(/\\\"/g, '%22');" 					 + "\n" + "\n" +
         "   // Replace '#' with '%23'" 											 + "\n" +
         "   newString1 = newString1.replace(/\\#/g, '%23');" 						 + "\n" + "\n" +
         "   // Replace '$' with '%24'" 											 + "\n" +
         "   newString2 = newString1.replace(/\\$/g, '%24');" 					 + "\n" + "\n" +
         "   // Replace '&' with '%26'" 											 + "\n" +
         "   newString1 = newString2.replace(/\\&/g, '%26');" 					 + "\n" + "\n" +
         "   // Replace ''' with '%27'" 											 + "\n" +
         "   newString2 = newString1.replace(/\\'/g, '%27');" 					 + "\n" + "\n" +
         "   // Replace '(' with '%28'" 											 + "\n" +
         "   newString1 = newString2.replace(/\\(/g, '%28');" 						 + "\n" + "\n" +
         "   // Replace ')' with '%29'" 											 + "\n" +
         "   newString1 = newString1.replace(/\\)/g, '%29');" 						 + "\n" + "\n" +
         "   // Replace '*' with '%2A'" 											 + "\n" +
         "   newString2 = newString1.replace(/\\*/g, '%2A');" 				         + "\n" +
		 "\n" + "   // Replace '+' with '%2B'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\+/g, '%2B');"								     	              + "\n" +
		 "\n" + "   // Replace ',' with '%2C'"					         						                      + "\n" +
		         "   newString2 = newString1.replace(/\\,/g, '%2C');"								                      + "\n" +
		 "\n" + "   // Replace '/' with '%2F'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\//g, '%2F');"								                      + "\n" +
		 "\n" + "   // Replace ':' with '%3A'"					         						                      + "\n" +
		         "   newString2 = newString1.replace(/\\:/g, '%3A');"								                      + "\n" +
		 "\n" + "   // Replace ';' with '%3B'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\;/g, '%3B');"								                      + "\n" +
		 "\n" + "   // Replace '<' with '%3C'"					         						                      + "\n" +
		         "   newString1 = newString1.replace(/\\</g, '%3C');"								                      + "\n" +
		 "\n" + "   // Replace '=' with '%3D'"					         						                      + "\n" +
		         "   newString2 = newString1.replace(/\\=/g, '%3D');"								                      + "\n" +
		 "\n" + "   // Replace '>' with '%3E'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\>/g, '%3E');"								                      + "\n" +
		 "\n" + "   // Replace '?' with '%3F'"					         						                      + "\n" +
		         "   newString2 = newString1.replace(/\\?/g, '%3F');"								                      + "\n" +
		 "\n" + "   // Replace '@' with '%40'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\@/g, '%40');"								                      + "\n" +
		 "\n" + "   // Replace '[' with '%5B'"					         						                      + "\n" +
		         "   newString1 = newString1.replace(/\\[/g, '%5B');"								                      + "\n" +
		 "\n" + "   // Replace '\\' with '%5C'"					         						                      + "\n" +
		         "   newString1 = newString1.replace(/\\\\/g, '%5C');"								                      + "\n" +
		 "\n" + "   // Replace ']' with '%5D'"					         						                      + "\n" +
		         "   newString2 = newString1.replace(/\\]/g, '%5D');"								                      + "\n" +
		 "\n" + "   // Replace '' with '%5E'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\^/g, '%5E');"								                      + "\n" +
		 "\n" + "   // Replace '{' with '%7B'"					         						                      + "\n" +
		         "   newString2 = newString1.replace(/\\{/g, '%7B');"								                      + "\n" +
		 "\n" + "   // Replace '|' with '%7C'"					         						                      + "\n" +
		         "   newString1 = newString2.replace(/\\|/g, '%7C');"								                      + "\n" +
		 "\n" + "   // Replace '}' with '%7D'"					         						                      + "\n" +
		         "   newString1 = newString1.replace(/\\}/g, '%7D');"								                      + "\n" +
		         "\n" +                "   return newString1;"								                      + "\n" +
		 "}"					         						+ "\n" + "\n"  );
        return buffer.toString();
    }

    /**
     * Returns JavaScript addSelectOption, which inserts an option at inPosition and selects it: it
     * copies each option's text and value into arrays from the last index down, nulling each slot,
     * then grows the list by one and rebuilds it with a separate index so the copied options skip
     * the inserted slot.
     */
    public static String composeAddSelectOption()
    {
        StringBuffer buffer = new StringBuffer();
		// Example: options A, B with inPosition 1 rebuild as A, the new option, B, and
		// selectedIndex becomes 1; inPosition must lie between 0 and the old option count, or no i
		// matches it and the new option is not placed.
		buffer.append("// ------------------------------------------------------"  + "\n"  +
                      "function addSelectOption(inSelectObj, inLabel, inValue, inPosition)" 	     + "\n" +
			          "{" 					         											         + "\n" + "\n" +
			          "   var length=inSelectObj.length;" 					         				     + "\n" +
			          "   var optionText=new Array(length+1);" 					                         + "\n" +
			          "   var optionValue=new Array(length+1);" 					                         + "\n" +
		              "   for (var i=length-1; i>=0; i--) {" 					                             + "\n" +
			          "        optionText[i]  = inSelectObj.options[i].text;" 					         + "\n" +
			          "        optionValue[i] = inSelectObj.options[i].value;" 					         + "\n" +
			          "        inSelectObj.options[i] = null;" 					         				 + "\n" +
			          "   }" 					         				                                     + "\n" +
			          "   inSelectObj.options.length = length+1;" 					                         + "\n" +
			          "   var index = 0;" 					                                                 + "\n" +
			          "   for (var i=0; i<=length; i++) {" 					                             + "\n" +
			          "        if (i == inPosition) {" 					                                     + "\n" +
			          "            inSelectObj.options[i] = new Option(inLabel, inValue, true, true);" 	 + "\n" +
			          "        }" 					                                                         + "\n" +
			          "        else {" 					                                                 + "\n" +
			          "            inSelectObj.options[i] = new Option(optionText[index], optionValue[index], false, false);" + "\n" +
			          "            index++;" 					                                             + "\n" +
			          "        }" 					                                                     + "\n" +
			          "   }" 					                                                         + "\n" +
			          "   inSelectObj.selectedIndex=inPosition;" 					         			 + "\n" +
			          "}" 					         								                     + "\n" + "\n");
		return buffer.toString();
    }

	/**
	 * Returns JavaScript addOption, which always inserts the new option first and selects index 0,
	 * moving each old option up one; the select is found by evaluating 'document.' plus
	 * selectName, so selectName must be a property path under document, and lines end with NL
	 * rather than \n.
	 */
	public static String addOption()
	{
		return(
		   "function addOption(selectName, label, value)" + NL +
		   "{" + NL +
		   "   var selectElement = eval('document.' + selectName);" + NL +
		   "   var length=selectElement.length;" + NL +
		   "   var optionText=new Array(length+1);" + NL +
		   "   var optionValue=new Array(length+1);" + NL +
		   "   for (var i=length-1; i>=0; i--) " + NL +
		   "   {" + NL +
		   "        optionText[i]=selectElement.options[i].text;" + NL +
		   "        optionValue[i]=selectElement.options[i].value;" + NL +
		   "        selectElement.options[i] = null; " + NL +
		   "   }" + NL +
		   "   selectElement.options.length = length+1;" + NL +
		   "   selectElement.options[0]=new Option(label, value, true, true); " + NL +
		   "   for (var i=1; i<=length; i++) " + NL +
		   "   {" + NL +
		   "        selectElement.options[i] = new Option(optionText[i-1], optionValue[i-1], false, false);" + NL +
		   "   }" + NL +
		   "   selectElement.selectedIndex=0;" + NL +
		   "}" + NL);
	}

	/**
	 * Method to compose an Javascript to create a popup window.
	 */
	public static String popupWindow()
	{
		// The generated popup takes height and width at call time and joins them into the open()
		// feature string, so popup(u, 'w', 300, 400) requests height=300,width=400 plus scrollbars
		// and resizing.
		StringBuffer buffer = new StringBuffer();
		// open() reuses a window already bearing the given name; the opener line sets a back
		// reference only when the browser left opener unset.
		buffer.append("// ------------------------------------------------------\n" +
								  NL +
					  "function popup(urlString, window, h, w)" + NL +
					  "{" + NL +
					  "   newWindow=open(urlString, window, 'height=' + h + ',width='+ w + " +
					               "',alwaysRaised=yes,scrollbars=yes,resizable=yes')" + NL +
					  "   if (!newWindow.opener) newWindow.opener=self;" + NL +
					  "}" + NL);
		return(buffer.toString());
	}

	/**
	 * Method to compose an Javascript to create a popup window.
	 */
	public static String popupWindow(int height, int width )
	{
 		// This overload fixes the size in the emitted text, so popupWindow(300, 400) yields
 		// popup(urlString, window) with height=300,width=400; both overloads define a JavaScript
 		// function named popup, so a page including both keeps only the later one.
 		String heightString = Integer.toString(height);
 		String widthString = Integer.toString(width);
		StringBuffer buffer = new StringBuffer();
		buffer.append("// ------------------------------------------------------\n" +
								  NL +
					  "function popup(urlString, window)" + NL +
					  "{" + NL +
					  "   newWindow=open(urlString, window," + 
					  "'alwaysRaised=yes,scrollbars=yes,resizable=yes,height=" + heightString + ",width=" + widthString  + "');" + NL +
					  "   if (!newWindow.opener) newWindow.opener=self;" + NL +
					  "}" + NL);
		return(buffer.toString());
	}

	/**
	 * Creates javascript to display a popup message when the mouse pointer overs an object.
	 */
	public static String tooltip()
	{
		// Feature detection sets global IE when document.all exists and NS when document.layers
		// exists; toolTip branches on these flags, so this block must run before any handler calls
		// it.
		StringBuffer buffer = new StringBuffer();
		buffer.append(
		"// ------------------------------------------------------\n" + NL +
		"IE=(document.all)?1:0;" + NL +
		"NS=(document.layers)?1:0;" + NL +
		"if (!IE && !NS) " + NL +
		"{" + NL
				);
		// With neither flag, a global event is set to an empty string and toolTip only writes msg
		// to the status bar. Under IE the message becomes the element's title only when it has
		// none, so the first message sticks and on is ignored. Under NS the page must contain a
		// layer named tooltip, which is rewritten with a one-cell table, placed 15 pixels below
		// the pointer, and shown or hidden by on.
		buffer.append(				        
		"   eval('event = \"\"');" + NL +
		"}" + NL + NL +
		"function toolTip(e, msg, on)" + NL +
		"{" + NL +
		"   if (!IE && !NS)" + NL +
		"   {" + NL +
		"      if (!msg) msg = '';" + NL +
		"      window.status = msg;" + NL +
		"      return true;" + NL +
		"   }" + NL +
		"   if (IE && window.event.srcElement.title == '')" + NL +
		"   {" + NL +
		"        window.event.srcElement.title = msg;" + NL +
		"   }" + NL +
		"   else if (NS)" + NL +
		"   {" + NL +
		"       if (on) " + NL +
		"       {" + NL +
		"           document.layers[\"tooltip\"].document.write('<table border=1><tr><td>'+msg+'</td></tr></table>');" + NL +
		"           document.layers[\"tooltip\"].document.close();" + NL +
		"           document.layers[\"tooltip\"].top = e.pageY+15;" + NL +
		"           document.layers[\"tooltip\"].left= e.pageX;" + NL +
		"           document.layers[\"tooltip\"].visibility=\"show\";" + NL +
		"       }" + NL +
		"       else" + NL +
		"       {" + NL +
		"           document.layers[\"tooltip\"].visibility=\"hide\";" + NL +
		"       }" + NL +
		"   }" + NL +
		"   return true;" + NL +
		"}" + NL);
		return buffer.toString();
	}

	/**
	 * Method to compose an Javascript to create the required functions
	 * to open and close a "Tooltip" type popup window. This requires two
	 * functions.  To close the popup window an extra call is needed.  An
	 * example might be:
	 *
     *    <a href='page.htm' onMouseOver='openTooltip(event,  "Sample Value", 75, 200)'
     *                       onMouseOut='closeTooltip(null)'>Tooltip Object</a>
	 */
	public static String popupTooltip(String title, String style)
	{
		// openTooltip and closeTooltip share global msgWindow, so closeTooltip works only after
		// openTooltip has run, and its name argument is unused; every open targets the window
		// named temp, so repeated hovers reuse one window. Sizes below 100 are raised to 100: the
		// example call with 75, 200 opens 100 by 200, moved 15 pixels below the pointer.
		StringBuffer buffer = new StringBuffer();
		// title and style are inserted as given, title in a single-quoted script string and style
		// in a double-quoted attribute inside one, so a single quote in either, or a double quote
		// in style, ends the literal early.
		buffer.append("// ------------------------------------------------------\n" +
								  NL +
					  "function openTooltip(event, message, height, width)" + NL +
					  "{" + NL +
					  "   // Windows smaller than 100 X 100 are a potential security hole" + NL +
					  "   // and browser behavior for windows less than 100 x 100 is unpredictable." + NL +
					  "   var h = (height < 100) ? 100 : height;" + NL +
					  "   var w = (width < 100) ? 100 : width;" + NL +
					  "   msgWindow=open('', 'temp', 'height='+h+',width='+w+'" +
					         ",locationBar=no,menuBar=no,titleBar=no,alwaysRaised=yes,resizable=no');" + NL +
					  "   msgWindow.moveTo(event.screenX, event.screenY+15);" + NL +
					  "   msgWindow.document.write('<html><title>" + title + "</title>');" + NL +
					  "   msgWindow.document.write('<body style=\"" + style + "\">');" + NL +
					  "   msgWindow.document.write(message);" + NL +
					  "   msgWindow.document.write('</body></html>');" + NL +
					  "   msgWindow.document.close();" + NL +
					  "}" + NL +
					  "" + NL +
					  "function closeTooltip(name)" + NL +
					  "{" + NL +
					  "   if (!msgWindow.closed)" + NL +
					  "   {" + NL +
					  "       msgWindow.close();" + NL +
					  "    }" + NL +
					  "}" + NL);
		return buffer.toString();
	}

	/**
	 * Method to compose an Javascript to create the required function
	 * to open a data entry error popup window.
	 */
	public static String popupErrorWindow(String windowName, String title, String style)
	{
		// Unlike openTooltip, the window name comes from windowName and the window scrolls and
		// resizes; the message sits in pre so its line breaks show. The same minimum applies, so
		// popupError(m, 50, 300) opens 100 by 300. It assigns the same global msgWindow, so with
		// both scripts on a page closeTooltip closes whichever window opened last.
		StringBuffer buffer = new StringBuffer();
		// windowName, title and style are spliced into single-quoted script strings as given, so
		// none may contain a single quote.
		buffer.append("// ------------------------------------------------------\n" +
				  NL +
	      "function popupError(message, height, width)" + NL +
	      "{" + NL +
	      "   // Windows smaller than 100 X 100 are a potential security hole" + NL +
	      "   // and browser behavior for windows less than 100 x 100 is unpredictable." + NL +
	      "   var h = (height < 100) ? 100 : height;" + NL +
	      "   var w = (width < 100) ? 100 : width;" + NL +
	      "   msgWindow=open('', '" + windowName + "', 'height='+h+',width='+w+'" + ",alwaysRaised=yes,scrollbars=yes,resizable=yes');" + NL +
	      "   msgWindow.document.write('<html><title>" + title + "</title>');" + NL +
	      "   msgWindow.document.write('<body style=\"" + style + "\">');" + NL +
	      "   msgWindow.document.write('<pre>' + message + '</pre>');" + NL +
	      "   msgWindow.document.write('</body></html>');" + NL +
	      "   msgWindow.document.close();" + NL +
	      "}" + NL);
		return buffer.toString();
	}
}
