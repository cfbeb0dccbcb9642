/*
 * Converts a TelraNixCore to and from one JSON object using Jackson's tree model. The stream is
 * wrapped in GZIP or left plain according to the compression type fixed at construction. serialize
 * gathers input data, ids, quality grades, tdl and extra fields from the core and writes them
 * under short keys. deserialize reads the same keys back, rebuilds headers, cookies, payload, IP
 * and server time, and constructs a new TelraNixCore. If no configuration is passed in, it builds
 * one from the serialized recipe versions and salt plus this serializer's strategy; top-level keys
 * outside SerializationUtils.KNOWN_FIELDS come back as extra string fields.
 */
package com.telranix.api;

import com.telranix.config.ConfigurationBuilderCore;
import com.telranix.config.ConfigurationCore;
import com.telranix.config.Version;
import com.telranix.serialization.CompressionType;
import com.telranix.serialization.Serializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * An internal TelraNix serializer that uses the Jackson library to serialize a
 * TelraNix object.
 */
@SuppressWarnings("deprecation")
class JacksonSerializer implements Serializer {

    /**
     * Fixed at construction and used by both directions, so a stream must be read by an instance
     * with the same compression type that wrote it.
     */
    protected final CompressionType compressionType;
    /**
     * Derived from compressionType in the constructor and stamped into any configuration that
     * deserialize builds from the stream.
     */
    protected SerializationStrategy serializationStrategy;

    /**
     * A null compression type falls back to GZIP, so new JacksonSerializer(null) compresses. The
     * switch then pairs GZIP with the gzip UTF-8 strategy and NONE with the plain UTF-8 one.
     */
    JacksonSerializer(CompressionType compressionType) {
        if (compressionType == null) {
            this.compressionType = CompressionType.GZIP;
        } else {
            this.compressionType = compressionType;
        }
        switch (this.compressionType) {
            case GZIP: {
                this.serializationStrategy = SerializationStrategy.JSON_JACKSON_UTF8_GZIP;
                break;
            }

            case NONE: {
                this.serializationStrategy = SerializationStrategy.JSON_JACKSON_UTF8;
                break;
            }
        }
    }

    /**
     * Writes one JSON object holding the headers, cookies, optional payload and IP, server time,
     * salt, per-version ids, optional tdlm and qsv, and any extra fields. Any failure is wrapped
     * in a TelraNixException.
     */
    @Override
    public void serialize(TelraNixCore telraNixCore, OutputStream outputStream) throws TelraNixException {
        try {

            // The GZIP wrapper sits over the caller's stream and is finished, not closed, at the
            // end, so the caller keeps ownership of outputStream.
            OutputStream os = outputStream;
            if (this.compressionType == CompressionType.GZIP) {
                os = new GZIPOutputStream(os);
            }

            InputDataCore inputData = telraNixCore.getInputDataCore();

            // The whole tree is built in memory and written in one call at the end. Headers and
            // cookies become nested objects keyed by name, and deserialize maps JSON null values
            // back to null.
            ObjectNode root = JsonNodeFactory.instance.objectNode();
            ObjectNode headers = JsonNodeFactory.instance.objectNode();
            for (Entry<String, String> e : inputData.getHttpHeaders().entrySet()) {
                headers.put(e.getKey(), e.getValue());
            }
            root.put("headers", headers);

            ObjectNode cookies = JsonNodeFactory.instance.objectNode();
            for (Entry<String, String> e : inputData.getHttpCookies().entrySet()) {
                cookies.put(e.getKey(), e.getValue());
            }
            root.put("cookies", cookies);

            // Payload and IP are optional keys, left out entirely when null; deserialize then
            // leaves them null too.
            if (inputData.getCollectorPayload() != null) {
                root.put("jsc", inputData.getCollectorPayload());
            }
            if (inputData.getBrowserIp() != null) {
                root.put("ip", inputData.getBrowserIp());
            }

            // Server time is split into epoch milliseconds, the UTC offset and the DST flag, which
            // deserialize recombines into a LocalTime. A null server time throws here, and the
            // catch below wraps that failure.
            root.put("stm", inputData.getServerTime().getDate().getTime());
            root.put("stz", inputData.getServerTime().getTimeZoneOffset());
            root.put("dst", inputData.getServerTime().isDSTActive());

            root.put("salt", inputData.getConfiguration().getSalt());

            // Each id becomes a small object under its Version name. Its key is the recipe version
            // map's value for that Version, its value is the id, and "qg" holds the grade, e.g.
            // Version X with id "abc" and grade "A" gives "X": {"<recipe>": "abc", "qg": "A"}.
            ObjectNode ids = JsonNodeFactory.instance.objectNode();
            for (Entry<Version, String> e : telraNixCore.getTelraNixIds().entrySet()) {
                ObjectNode oNode = JsonNodeFactory.instance.objectNode();
                // The recipe version map must hold an entry for every id's Version; otherwise
                // toString throws and the whole serialize call fails.
                oNode.put(telraNixCore
                        .getInputDataCore()
                        .getInternalRecipeVersionMap()
                        .get(e.getKey()).toString(), e.getValue());
                // A null grade map or a missing grade throws inside this try, so "qg" is simply
                // omitted and the id is still written.
                try {
                    String qualityGrade = telraNixCore.getQualityGrades().get(e.getKey());
                    oNode.put("qg", qualityGrade.toString());
                } catch (Exception ignored) {}
                ids.put(e.getKey().toString(), oNode);
            }
            root.put("ids", ids);

            // tdl is optional: if getTdl throws or returns null, no "tdlm" key is written.
            Long tdl = null;
            try {
                tdl = telraNixCore.getTdl(TdlResolution.MILLISECONDS);
            } catch (Exception ignored) {}
            if (tdl != null) {
                root.put("tdlm", tdl);
            }

            // "qsv" is written only when both the quality score configuration and its version are
            // set.
            if (inputData.getConfiguration().getQualityScoreConfiguration() != null) {
                String version = inputData.getConfiguration().getQualityScoreConfiguration().version;
                if (version != null) {
                    root.put("qsv", version);
                }
            }

            // Extra fields are added last with root.put, which replaces an existing key of the
            // same name, so an extra field named like a known key overrides that key's value.
            Map<String, String> extraFields = new HashMap<>();
            telraNixCore.populateExtraSerializationFields(extraFields);

            for (Entry<String, String> e : extraFields.entrySet()) {
                root.put(e.getKey(), e.getValue());
            }

            ObjectMapper m = new ObjectMapper();
            // Without this the mapper would close the target, and so the caller's stream.
            m.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
            // writeValue writes the JSON as UTF-8 bytes into os, the GZIP wrapper when compression
            // is on.
            m.writeValue(os, root);

            // finish() flushes the remaining compressed data and writes the GZIP trailer without
            // closing the caller's stream; without it the output would be truncated.
            if (this.compressionType == CompressionType.GZIP) {
                ((GZIPOutputStream)os).finish();
            }

        } catch (Exception ex) {
            // Every failure, such as a missing server time or recipe entry, becomes one
            // TelraNixException with the cause attached.
            throw new TelraNixException("Error creating serialized object from current instance.", ex);
        }
    }

    /**
     * Reads one JSON object, decompressing first when compressionType is GZIP, and builds a new
     * TelraNixCore from it. Missing headers or cookies give empty maps, and missing payload, IP or
     * server time stay null. A null configuration is built from "ids" or "rv" plus "salt".
     */
    @Override
    public TelraNixCore deserialize(InputStream inputStream, ConfigurationCore configuration) throws TelraNixException {

        try  {

            InputStream is = inputStream;
            if (this.compressionType == CompressionType.GZIP) {
                is = new GZIPInputStream(is);
            }

            ObjectMapper mapper = new ObjectMapper();
            // Parsed as a generic tree so unknown top-level keys survive and can be copied into
            // the extra fields at the end.
            JsonNode root = mapper.readValue(is, JsonNode.class);

            // Each lookup gives null when the key is absent. A key present with JSON null gives a
            // null node, which the isNull checks below turn into a Java null.
            JsonNode headers = root.has("headers") ? root.get("headers") : null;
            JsonNode cookies = root.has("cookies") ? root.get("cookies") : null;
            JsonNode collectorPayload = root.has("jsc") ? root.get("jsc") : null;
            JsonNode browserIP = root.has("ip") ? root.get("ip") : null;
            JsonNode milliseconds = root.has("stm") ? root.get("stm") : null;
            JsonNode timezoneOffset = root.has("stz") ? root.get("stz") : null;
            JsonNode isDSTActive = root.has("dst") ? root.get("dst") : null;

            Map<String, String> httpHeaders = new HashMap<>();
            if (headers != null) {
                Iterator<Entry<String, JsonNode>> iter = headers.getFields();
                while (iter.hasNext()) {
                    Entry<String, JsonNode> curr = iter.next();
                    // asText turns a non-text value into its text, e.g. the number 5 becomes "5",
                    // so every header value comes back as a String or null.
                    httpHeaders.put(curr.getKey(), curr.getValue().isNull() ? null : curr.getValue().asText());
                }
            }

            Map<String, String> httpCookies = new HashMap<>();
            if (cookies != null) {
                Iterator<Entry<String, JsonNode>> iter = cookies.getFields();
                while (iter.hasNext()) {
                    Entry<String, JsonNode> curr = iter.next();
                    httpCookies.put(curr.getKey(), curr.getValue().isNull() ? null : curr.getValue().asText());
                }
            }

            String collectorPayloadString = null;
            String browserIPString = null;
            if (collectorPayload != null) {
                // Same rule as headers: JSON null gives null, anything else its text form.
                collectorPayloadString = collectorPayload.isNull() ? null : collectorPayload.asText();
            }

            if (browserIP != null) {
                browserIPString = browserIP.isNull() ? null : browserIP.asText();
            }

            // serverTime stays null unless both "stm" and "stz" are present; "dst" alone has no
            // effect.
            LocalTime serverTime = null;
            if (milliseconds != null && timezoneOffset != null) {

                // toString gives the node's JSON text. A number such as 1500 parses, but a quoted
                // "1500" arrives with its quotes and fails parseLong, ending in the server-time
                // error below.
                String msString = milliseconds.toString();
                String tzString = timezoneOffset.toString();
                try {

                    long ms = Long.parseLong(msString);
                    // Any JSON number for "stz" is accepted, e.g. -5 or 5.5 read as a double.
                    double tz = Double.parseDouble(tzString);
                    boolean dst = false;

                    if (isDSTActive != null) {
                        // asBoolean(false) falls back to false when the node can't be read as a
                        // boolean, and dst also stays false when the key is absent.
                        dst = isDSTActive.asBoolean(false);
                    }
                    serverTime = new LocalTime(new Date(ms), tz, dst);

                } catch (Exception ex) {
                    throw new TelraNixException("Could not deserialize - Server time information is invalid.", ex);
                }
            }

            // Filled only when the configuration is built from the stream, so serialized grades
            // are ignored when a caller supplies a configuration.
            Map<Version, String> tempQualityGradeMap = new HashMap<>();

            if (configuration == null) {
                // custom config wasn't passed so build one from JSON info

                JsonNode rv = root.has("rv") ? root.get("rv") : null;
                JsonNode ids = root.has("ids") ? root.get("ids") : null;
                JsonNode salt = root.has("salt") ? root.get("salt") : null;

                ConfigurationBuilderCore builder = null;
                if (ids != null && rv != null) {
                    // "ids" and "rv" are two ways to name recipe versions; a stream carrying both
                    // is rejected rather than one being chosen.
                    throw new TelraNixException("Could not deserialize - The serialized TelraNix object expresses recipe version choices in more than one way.");
                }
                if (ids != null) {
                    // Each key of "ids" must be a Version constant name, and the first unknown
                    // name aborts with that key in the message. "qg" is optional: when it is
                    // absent, get returns null and asText throws, which the inner catch swallows.
                    Iterator<Entry<String, JsonNode>> iter = ids.getFields();
                    List<Version> versions = new ArrayList<>();
                    while (iter.hasNext()) {
                        Entry<String, JsonNode> curr = iter.next();
                        try {
                            Version v = Version.valueOf(curr.getKey());
                            versions.add(v);
                            try {
                                String grade = curr.getValue().get("qg").asText();
                                tempQualityGradeMap.put(v, grade);
                            } catch (Exception ignore) {}
                        } catch (Exception ex) {
                            throw new TelraNixException("Could not deserialize - One of the recipe versions is invalid: " + curr.getKey());
                        }
                    }
                    // The builder receives the versions in the order the object's fields were
                    // read.
                    builder = new ConfigurationBuilderCore(versions.toArray(new Version[versions.size()]));
                }
                // "rv" names a single version and can only be present here when "ids" was absent.
                if (rv != null) {
                    Version version;
                    try {
                        version = Version.valueOf(rv.asText());
                        builder = new ConfigurationBuilderCore(version);
                    } catch (Exception ex) {
                        throw new TelraNixException("Could not deserialize - Recipe version is invalid: " + rv.asText());
                    }
                }
                // With neither "ids" nor "rv", builder is still null and deserialization stops.
                if (builder == null) {
                    throw new TelraNixException("Could not deserialize - Recipe version information is missing.");
                }
                if (salt != null) {
                    // A JSON null salt is passed on as null, not as the text "null"; without a
                    // "salt" key withSalt is never called.
                    builder.withSalt(salt.isNull() ? null : salt.asText());
                }
                // Records this serializer's strategy in the built configuration, matching its
                // compression type.
                builder.withSerializationStrategy(this.serializationStrategy);
                configuration = builder.build();
            }

            TelraNixCore telraNixCore = new TelraNixCore(
                    httpHeaders,
                    httpCookies,
                    collectorPayloadString,
                    serverTime,
                    browserIPString,
                    configuration);

            // Grades are restored only when some were read and the configuration has no quality
            // score configuration; they are copied into a fresh map on the core.
            if (tempQualityGradeMap.size() != 0 && configuration.getQualityScoreConfiguration() == null) {
                telraNixCore.qualityGradeMap = new HashMap<>();
                for (Entry<Version, String> entry : tempQualityGradeMap.entrySet()) {
                    telraNixCore.qualityGradeMap.put(entry.getKey(), entry.getValue());
                }
            }

            // Each top-level key not in SerializationUtils.KNOWN_FIELDS is kept as an extra string
            // field, null for JSON null, so fields added by populateExtraSerializationFields reach
            // the new core.
            Iterator<String> iter = root.getFieldNames();
            while (iter.hasNext()) {
                String field = iter.next();
                if (SerializationUtils.KNOWN_FIELDS.contains(field)) {
                    continue;
                }
                if (root.get(field).isNull()) {
                    telraNixCore.getInputDataCore().getExtraSerializedFields().put(field, null);
                } else {
                    telraNixCore.getInputDataCore().getExtraSerializedFields().put(field, root.get(field).asText());
                }
            }

            return telraNixCore;

        } catch (TelraNixException exT) {
            // Rethrown as is so the specific messages above are not wrapped again by the generic
            // handler below.
            throw exT;
        } catch (Exception ex) {
            throw new TelraNixException(ex);
        }
    }
}
