package com.pelbetor.seattle.util.javascript;

/**
 * Common rendering of JsArray and JsObjMap as JSON or JavaScript source.
 */
public interface JsCollection
{
    String toJSON();
    String toJavascript();
} // End of the JsCollection interface
