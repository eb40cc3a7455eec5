/*
 * Four horizontal alignment options: left, center, right or none.
 */
package com.pelbetor.seattle.util;

public enum HorizontalAlign 
{
	LEFT,
	CENTER,
	RIGHT,
	NONE;
}
