/*
 * Lets a type supply its own JSON text through one method.
 */
package com.welnoren.utils;

public interface JSONString
{
	
	String toJSONString();
}
