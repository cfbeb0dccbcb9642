package com.telranix.serialization;

import com.telranix.api.TelraNixCore;
import com.telranix.api.TelraNixException;
import com.telranix.config.ConfigurationCore;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serializer is a utility object, which can be used to transform
 * TelraNix objects into byte streams and vice versa.
 *
 */
public interface Serializer {

    /**
     * Serialize a TelraNix object and write it to the supplied OutputStream.
     *
     * @param telraNix the object to serialize
     * @param outputStream  the stream to write to
     * @throws TelraNixException
     */
    void serialize(TelraNixCore telraNix, OutputStream outputStream) throws TelraNixException;

    /**
     * Deserialize a TelraNix object from the given InputStream.
     *
     * @param inputStream the stream to read from
     * @param config      the configuration to use
     * @return a TelraNix object
     * @throws TelraNixException
     */
    TelraNixCore deserialize(InputStream inputStream, ConfigurationCore config) throws TelraNixException;
}
