package com.telranix.api;

/**
 * Specifies the resolution of the TDL values returned by the RTB server.
 */
public enum TdlResolution
{
	/**
	 * Unit of the TDL values from the RTB server.
	 */
	MILLISECONDS, SECONDS
}
