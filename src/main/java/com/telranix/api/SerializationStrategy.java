package com.telranix.api;

/**
 * Specifies the serialization strategy to transform in-memory data into JSON.
 */
public enum SerializationStrategy
{
	/**
	 * Each format has a plain and a GZIP-compressed variant, all UTF-8.
	 */
	JSON_JSON_ORG_UTF8, JSON_JSON_ORG_UTF8_GZIP,
	JSON_JACKSON_UTF8, JSON_JACKSON_UTF8_GZIP
}
