/*
 * Converts a TelraNixCore to and from one JSON object with the org.json classes, GZIP-wrapped or
 * plain according to the compression type fixed at construction. serialize writes keys one after
 * another into a JSONStringer, then sends the finished text to the stream as UTF-8 bytes.
 * deserialize parses a JSONObject, reads each known key leniently, rebuilds headers, cookies,
 * payload, IP and a LocalTime, and constructs a new TelraNixCore; a missing or unreadable server
 * time makes it fail. With no configuration given, one is built from the serialized recipe
 * versions and salt plus this serializer's strategy, and top-level keys outside
 * SerializationUtils.KNOWN_FIELDS come back as extra string fields.
 */
package com.telranix.api;

import com.telranix.config.ConfigurationBuilderCore;
import com.telranix.config.ConfigurationCore;
import com.telranix.config.Version;
import com.telranix.serialization.CompressionType;
import com.telranix.serialization.Serializer;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;
import org.json.JSONWriter;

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

/**
 * A public TelraNix serializer that uses the org.json.JSONObject library to serialize
 * a TelraNix object.
 */
public class JsonOrgSerializer implements Serializer {

    /**
     * Fixed at construction and used by both directions, so data must be read back with the same
     * compression type it was written with.
     */
    protected final CompressionType compressionType;
    /**
     * Derived from compressionType in the constructor and recorded in any configuration that
     * deserialize builds.
     */
    protected SerializationStrategy serializationStrategy;

    /**
     * A null compression type defaults to GZIP; the switch then pairs GZIP with the gzip UTF-8
     * org.json strategy and NONE with the plain one.
     */
    public JsonOrgSerializer(CompressionType compressionType) {
        if (compressionType == null) {
            this.compressionType = CompressionType.GZIP;
        } else {
            this.compressionType = compressionType;
        }
        switch (this.compressionType) {
            case GZIP: {
                this.serializationStrategy = SerializationStrategy.JSON_JSON_ORG_UTF8_GZIP;
                break;
            }

            case NONE: {
                this.serializationStrategy = SerializationStrategy.JSON_JSON_ORG_UTF8;
                break;
            }
        }
    }

    @Override
    public void serialize(TelraNixCore telraNixCore, OutputStream outputStream) throws TelraNixException {
        try {

            // The GZIP wrapper sits over the caller's stream and is only finished at the end,
            // never closed, so the caller still owns outputStream.
            OutputStream os = outputStream;
            if (this.compressionType == CompressionType.GZIP) {
                os = new GZIPOutputStream(os);
            }

            InputDataCore inputData = telraNixCore.getInputDataCore();

            // All calls write into this one stringer in sequence, so each key must be followed by
            // exactly one value or nested object, and every object() needs its matching
            // endObject().
            JSONStringer stringer = new JSONStringer();

            // Opens the root object and, inside it, the headers object, which endObject closes
            // before "cookies" is added to the root.
            JSONWriter headersObject = stringer.object().key("headers").object();
            for (Entry<String, String> e : inputData.getHttpHeaders().entrySet()) {
                headersObject.key(e.getKey());
                headersObject.value(e.getValue());
            }
            headersObject.endObject();

            JSONWriter cookiesObject = stringer.key("cookies").object();
            for (Entry<String, String> e : inputData.getHttpCookies().entrySet()) {
                cookiesObject.key(e.getKey());
                cookiesObject.value(e.getValue());
            }
            cookiesObject.endObject();

            // Payload and IP are optional keys, left out when null, so deserialize then reads them
            // as null.
            if (inputData.getCollectorPayload() != null) {
                stringer.key("jsc");
                stringer.value(inputData.getCollectorPayload());
            }

            if (inputData.getBrowserIp() != null) {
                stringer.key("ip");
                stringer.value(inputData.getBrowserIp());
            }

            // Each Version name maps to an object whose key is that Version's recipe version
            // string and whose value is the id, plus an optional "qg" grade.
            JSONWriter ids = stringer.key("ids").object();
            for (Entry<Version, String> e : telraNixCore.getTelraNixIds().entrySet()) {
                ids.key(e.getKey().toString());
                // The nested object is opened right after ids.key because a key and its value must
                // be consecutive in the stringer.
                JSONWriter valueObject = stringer.object();
                // The recipe version map must hold an entry for every id's Version, or toString
                // throws and serialize fails.
                valueObject.key(telraNixCore
                    .getInputDataCore()
                    .getInternalRecipeVersionMap()
                    .get(e.getKey()).toString());
                valueObject.value(e.getValue());
                // The quality grade is optional. A null grade map or a missing entry throws before
                // the "qg" key is written, so "qg" is simply left out.
                try {
                    String qualityGrade = telraNixCore.getQualityGrades().get(e.getKey()).toString();
                    valueObject.key("qg");
                    valueObject.value(qualityGrade);
                } catch (Exception ignored) {}
                // Reached whether or not the grade was written, so each id's object is always
                // closed before the next key.
                valueObject.endObject();
            }
            ids.endObject();

            // tdl is optional: a throwing getTdl or a null result means no "tdlm" key.
            Long tdl = null;
            try {
                tdl = telraNixCore.getTdl(TdlResolution.MILLISECONDS);
            } catch (Exception ignored) {}
            if (tdl != null) {
                stringer.key("tdlm");
                stringer.value(tdl);
            }

            // "qsv" needs both a quality score configuration and a non-null version.
            if (inputData.getConfiguration().getQualityScoreConfiguration() != null) {
                String version = inputData.getConfiguration().getQualityScoreConfiguration().version;
                if (version != null) {
                    stringer.key("qsv");
                    stringer.value(version);
                }
            }

            // Server time travels as epoch milliseconds, UTC offset and DST flag; a null server
            // time throws here and is wrapped by the catch below.
            stringer.key("stm");
            stringer.value(inputData.getServerTime().getDate().getTime());

            stringer.key("stz");
            stringer.value(inputData.getServerTime().getTimeZoneOffset());

            stringer.key("dst");
            stringer.value(inputData.getServerTime().isDSTActive());

            // The salt is written on every call, but deserialize reads it only when it has to
            // build its own configuration.
            stringer.key("salt");
            stringer.value(inputData.getConfiguration().getSalt());

            // Extra fields are appended after every known key, inside the same root object.
            Map<String, String> extraFields = new HashMap<>();
            telraNixCore.populateExtraSerializationFields(extraFields);

            for (Entry<String, String> e : extraFields.entrySet()) {
                stringer.key(e.getKey());
                stringer.value(e.getValue());
            }

            // Closes the root, completing the JSON text, and the text is then sent to the stream
            // as explicit UTF-8 bytes.
            stringer.endObject();
            os.write(stringer.toString().getBytes("UTF-8"));

            // finish() writes the GZIP trailer without closing the caller's stream; without it the
            // compressed data would be incomplete.
            if (this.compressionType == CompressionType.GZIP) {
                ((GZIPOutputStream)os).finish();
            }

        } catch (Exception ex) {
            // Any failure, such as a missing server time or recipe entry, is wrapped in one
            // TelraNixException with its cause.
            throw new TelraNixException("Error creating serialized object from current instance.", ex);
        }
    }

    /**
     * Parses one JSON object, decompressing first for GZIP, and builds a new TelraNixCore. Server
     * time is required here; other fields are optional, and a null configuration is built from
     * "ids" or "rv" plus "salt".
     */
    @Override
    public TelraNixCore deserialize(InputStream inputStream, ConfigurationCore configuration) throws TelraNixException {

        try  {

            InputStream is = inputStream;
            if (this.compressionType == CompressionType.GZIP) {
                is = new GZIPInputStream(is);
            }

            // The tokener reads straight from the stream, and the whole object is parsed before
            // any field is looked at.
            JSONObject root = new JSONObject(new JSONTokener(is));

            JSONObject headers = null;
            JSONObject cookies = null;
            String collectorPayload = null;
            String browserIp = null;
            Long serverTimestamp = null;
            Double serverTz = null;
            Boolean serverDst = null;
            // Each read has its own try, so an absent key or one of the wrong type leaves that
            // value null instead of failing, e.g. "stm" given as the text "abc" leaves
            // serverTimestamp null.
            try { headers = root.getJSONObject("headers"); } catch (Exception ignored) { }
            try { cookies = root.getJSONObject("cookies"); } catch (Exception ignored) { }
            try { collectorPayload = root.getString("jsc"); } catch (Exception ignored) { }
            try { browserIp = root.getString("ip"); } catch (Exception ignored) { }
            try { serverTimestamp = root.getLong("stm"); } catch (Exception ignored) { }
            try { serverTz = root.getDouble("stz"); } catch (Exception ignored) { }
            try { serverDst = root.getBoolean("dst"); } catch (Exception ignored) { }

            Map<String, String> httpHeaders = new HashMap<>();
            if (headers != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> iter = headers.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // JSON null values are stored as null rather than as text; other values are
                    // read with getString.
                    if (headers.isNull(key)) {
                        httpHeaders.put(key, null);
                    } else {
                        httpHeaders.put(key, headers.getString(key));
                    }
                }
            }

            Map<String, String> httpCookies = new HashMap<>();
            if (cookies != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> iter = cookies.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (cookies.isNull(key)) {
                        httpCookies.put(key, null);
                    } else {
                        httpCookies.put(key, cookies.getString(key));
                    }
                }
            }
            LocalTime serverTime = null;
            // Both "stm" and "stz" must have been read, or deserialization fails; "dst" defaults
            // to false when absent or not a boolean.
            if (serverTimestamp != null && serverTz != null) {
                serverTime = new LocalTime(new Date(serverTimestamp), serverTz, serverDst == null ? false : serverDst);
            } else {
                throw new TelraNixException("Could not deserialize - Server time information is invalid or missing.");
            }

            // Filled only when the configuration is built from the stream, so a caller-supplied
            // configuration ignores serialized grades.
            Map<Version, String> tempQualityGradeMap = new HashMap<>();

            if (configuration == null) {
                // custom config wasn't passed so build one from JSON info

                JSONObject ids = null;
                String rv = null;
                String salt = null;

                // Read leniently like the fields above, so an absent or unreadable key leaves its
                // value null.
                try { rv = root.getString("rv"); } catch (Exception ignored) { }
                try { ids = root.getJSONObject("ids"); } catch (Exception ignored) { }
                try { salt = root.getString("salt"); } catch (Exception ignored) { }

                ConfigurationBuilderCore builder = null;
                // A stream that names recipe versions both through "ids" and through "rv" is
                // rejected.
                if (ids != null && rv != null) {
                    throw new TelraNixException("Could not deserialize - The serialized TelraNix object expresses recipe version choices in more than one way.");
                }
                if (ids != null) {
                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = ids.keys();
                    List<Version> versions = new ArrayList<>();
                    while (iter.hasNext()) {
                        String currId = iter.next();
                        try {
                            Version v = Version.valueOf(currId);
                            versions.add(v);
                            try {
                                String grade = ids.getJSONObject(currId).getString("qg");
                                tempQualityGradeMap.put(v, grade);
                            } catch (Exception ignore) {}
                        } catch (Exception ex) {
                            throw new TelraNixException("Could not deserialize - One of the recipe versions is invalid: " + currId);
                        }
                    }
                    // The builder receives the versions in the order the keys were iterated.
                    builder = new ConfigurationBuilderCore(versions.toArray(new Version[versions.size()]));
                }
                // "rv" names a single version and is only present here when "ids" was absent.
                if (rv != null) {
                    Version version;
                    try {
                        version = Version.valueOf(rv);
                        builder = new ConfigurationBuilderCore(version);
                    } catch (Exception ex) {
                        throw new TelraNixException("Could not deserialize - Recipe version is invalid: " + rv);
                    }
                }
                // With neither "ids" nor "rv", no builder exists and deserialization stops.
                if (builder == null) {
                    throw new TelraNixException("Could not deserialize - Recipe version information is missing.");
                }
                if (salt != null) {
                    // Only a salt successfully read as a string is applied; otherwise withSalt is
                    // never called.
                    builder.withSalt(salt);
                }
                // Records this serializer's strategy in the built configuration, matching its
                // compression type.
                builder.withSerializationStrategy(this.serializationStrategy);
                configuration = builder.build();
            }

            TelraNixCore telraNixCore = new TelraNixCore(
                httpHeaders,
                httpCookies,
                collectorPayload,
                serverTime,
                browserIp,
                configuration);

            // Grades are restored only when some were read and the configuration has no quality
            // score configuration; they are copied into a fresh map on the core.
            if (tempQualityGradeMap.size() != 0 && configuration.getQualityScoreConfiguration() == null) {
                telraNixCore.qualityGradeMap = new HashMap<>();
                for (Entry<Version, String> entry : tempQualityGradeMap.entrySet()) {
                    telraNixCore.qualityGradeMap.put(entry.getKey(), entry.getValue());
                }
            }

            // Each top-level key outside SerializationUtils.KNOWN_FIELDS becomes an extra field:
            // null for JSON null, otherwise optString's text form of the value.
            Iterator<String> iter = root.keys();
            while (iter.hasNext()) {
                String field = iter.next();
                if (SerializationUtils.KNOWN_FIELDS.contains(field)) {
                    continue;
                }
                if (root.isNull(field)) {
                    telraNixCore.getInputDataCore().getExtraSerializedFields().put(field, null);
                } else {
                    telraNixCore.getInputDataCore().getExtraSerializedFields().put(field, root.optString(field));
                }
            }

            return telraNixCore;

        } catch (TelraNixException exT) {
            // Rethrown unchanged so the specific messages above keep their wording instead of
            // being wrapped by the generic handler.
            throw exT;
        } catch (Exception ex) {
            throw new TelraNixException(ex);
        }
    }
}
