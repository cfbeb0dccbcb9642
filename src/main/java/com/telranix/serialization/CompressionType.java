package com.telranix.serialization;

/**
 * Compression types used by serializers.
 *
 */
public enum CompressionType {
    /**
     * Stream content is gzip-compressed.
     */
    GZIP,
    /**
     * Bytes are written and read unchanged.
     */
    NONE
}
