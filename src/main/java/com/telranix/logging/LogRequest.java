/*
 * Holds one log record, a copy of string metadata plus a TelraNixCore, and writes it as a single
 * JSON line. The line holds a "meta" object built from the map, then the core under "di",
 * serialized by an uncompressed JSON serializer straight into the same stream.
 */
package com.telranix.logging;

import com.telranix.api.TelraNixCore;
import com.telranix.api.TelraNixException;
import com.telranix.api.JsonOrgSerializer;
import com.telranix.priv.ValueBouncer;
import com.telranix.serialization.CompressionType;
import com.telranix.serialization.Serializer;
import org.json.JSONException;
import org.json.JSONWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

class LogRequest {
    private Map<String, String> metaData;
    private TelraNixCore telraNix;
    private static final Serializer SERIALIZER = new JsonOrgSerializer(CompressionType.NONE);

    LogRequest(final Map<String, String> metaData,
               final TelraNixCore telraNix) throws TelraNixException {
        ValueBouncer.throwExceptionIfNull(telraNix, "telraNix");

        this.telraNix = telraNix;
        // The map is copied, so later changes by the caller do not reach a request already queued;
        // a null map becomes empty. HashMap accepts a null key, which is why it is checked after
        // copying.
        this.metaData = (metaData == null) ? new HashMap<String, String>() : new HashMap<String, String>(metaData);
        if (this.metaData.containsKey(null)) {
            throw new TelraNixException("null keys are not allowed in the metaData map.");
        }
    }

    void writeToStream(final OutputStream outputStream) throws JSONException, TelraNixException, IOException {
        // UTF-8, as the serializer writes and toLogString decodes.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        JSONWriter writer = new JSONWriter(outputStreamWriter);
        JSONWriter root = writer.object();

        JSONWriter metaDataWriter = root.key("meta").object();
        for (Map.Entry<String, String> entry : metaData.entrySet()) {
            metaDataWriter.key(entry.getKey());
            metaDataWriter.value(entry.getValue());
        }
        metaDataWriter.endObject();

        // The flush pushes the buffered text ending in the "di" key onto the stream before the
        // serializer writes the value's bytes to it directly; without it the bytes would land out
        // of order.
        root.key("di");
        outputStreamWriter.flush();
        SERIALIZER.serialize(telraNix, outputStream);

        // The root object is closed by hand because the JSONWriter never saw the "di" value; the
        // newline ends the record, e.g. {"meta":{"bi":"x"},"di":...}.
        outputStreamWriter.write("}\n");
        outputStreamWriter.flush();
    }
}
