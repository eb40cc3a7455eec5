/*
 * Interface whose implementations return a namespace, a name and a qualified name, each as a
 * string.
 */
package com.pelbetor.seattle.xml;

public interface XMLName
{
    public String getNamespace();

    public String name();
    
    public String qualifiedName();
}
