package com.telranix.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to hold serialization utilities. Also holds the field names supported by the service.
 */
class SerializationUtils
{
	/** Field name for HTTP headers. {@value} */
	protected static final String JSON_KEY_HTTP_HEADERS = "headers";
	/** Field name for HTTP cookies. {@value} */
	protected static final String JSON_KEY_HTTP_COOKIES = "cookies";
	/** Field name for the collector-provided payload. {@value} */
	protected static final String JSON_KEY_COLLECTOR_PAYLOAD = "jsc";
	/** Field name for the server timestamp. {@value} */
	protected static final String JSON_KEY_SERVER_TIMESTAMP = "stm";
	/** Field name for the server time zone offset. {@value} */
	protected static final String JSON_KEY_SERVER_TIMEZONE_OFFSET = "stz";
	/** Field name for the server DST (daylight savings time) indicator. {@value} */
	protected static final String JSON_KEY_SERVER_DST = "dst";
	/** Field name for the browser IP address. {@value} */
	protected static final String JSON_KEY_BROWSER_IP = "ip";
	/** Field name for the specified recipe version to target. {@value} */
	protected static final String JSON_KEY_RECIPE_VERSION = "rv";
	/** Field name for the browser salt value. {@value} */
	protected static final String JSON_KEY_SALT = "salt";
	/** Field name for viewing the TelraNix IDs. {@value} */
	protected static final String JSON_KEY_DI_IDS = "ids";
	/** Field name for TDL. {@value} */
	protected static final String JSON_KEY_TDL = "tdlm";
	/** Field name for the quality score version. {@value} */
	protected static final String JSON_KEY_QUALITY_SCORE_VERSION = "qsv";
	/** Field name for the requested quality grade. {@value} */
	protected static final String JSON_KEY_QUALITY_GRADE = "qg";
	
	/**
	 * Filled once in the static block below and not made unmodifiable, so any code in the package
	 * can still change it.
	 */
	static final Set< String > KNOWN_FIELDS = new HashSet< String >();
	
	static
	{
		// A new JSON_KEY_ constant is not a known field until it is also added here.
		KNOWN_FIELDS.add( JSON_KEY_HTTP_HEADERS );
		KNOWN_FIELDS.add( JSON_KEY_HTTP_COOKIES );
		KNOWN_FIELDS.add( JSON_KEY_COLLECTOR_PAYLOAD );
		KNOWN_FIELDS.add( JSON_KEY_SERVER_TIMESTAMP );
		KNOWN_FIELDS.add( JSON_KEY_SERVER_TIMEZONE_OFFSET );
		KNOWN_FIELDS.add( JSON_KEY_SERVER_DST );
		KNOWN_FIELDS.add( JSON_KEY_BROWSER_IP );
		KNOWN_FIELDS.add( JSON_KEY_RECIPE_VERSION );
		KNOWN_FIELDS.add( JSON_KEY_SALT );
		KNOWN_FIELDS.add( JSON_KEY_DI_IDS );
		KNOWN_FIELDS.add( JSON_KEY_TDL );
		KNOWN_FIELDS.add( JSON_KEY_QUALITY_SCORE_VERSION );
		KNOWN_FIELDS.add( JSON_KEY_QUALITY_GRADE );
	}

}
