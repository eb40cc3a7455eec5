/*
 * Declares a setting holding an ordered list of T, with calls to clear, append, parse-and-append,
 * count, iterate and read it.
 */
package com.pelbetor.seattle.xml.setting;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public interface IListSetting<T> extends ISetting {

    void clear();

    void add(T newElem);
    
    void addViaString(String elemString);

    void addAll(Collection<? extends T> collection);

    int size();
    
    Iterator<T> iterator();
    
    List<T> getValues();

}
