/*
 * Keeps a formatter's arguments by position: primitives are boxed, float and Float are stored as
 * Double, and reading past the end throws a RuntimeException.
 */
package com.pelbetor.seattle.util;

import java.util.Vector;

public class FormatArgumentList extends Vector<Object> {

	public void add(char c){
		super.add(new Character(c));
	}
	
	public void add(int i){
		super.add(new Integer(i));
	}

	public void add(float f){
		super.add(new Double(f));
	}
	
	/**
	 * Going through toString keeps the short decimal form, so 0.1f is stored as 0.1, not the
	 * widened 0.10000000149011612; a null Float stays a null slot.
	 */
	public void add(Float f){
		Double d = null;
		
		if(f != null){
			d = new Double(f.toString());
		}
		
		super.add(d);
	}
	
	public void add(double d){
		super.add(new Double(d));
	}

	@Override
	public Object elementAt(int index) {
		//handle case where too few arguments are to be used
		if((index + 1) > super.size()) throw new RuntimeException("Too Few format arguments!");
			
		return super.elementAt(index);
	}
	
}
