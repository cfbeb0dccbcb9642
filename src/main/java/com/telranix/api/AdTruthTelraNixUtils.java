package com.telranix.api;

import com.telranix.config.Version;
import org.json.JSONStringer;
import org.json.JSONWriter;

import java.util.Map;

/**
 * This is a utility class designed to aid the insertion of TelraNix attributes into an RTB JSON object.
 */
public class AdTruthTelraNixUtils {

  static final String TDL_KEY = "tdl_millis";

  /**
   * Takes a TelraNix object and returns a JSON string populated with attribute values obtained
   * from that TelraNix object.
   *
   * @param telraNix     The TelraNix object to be formatted as a JSON string.
   * @return                  A JSON-formatted String.
   */

  public static String getRtbJson(TelraNix telraNix) {

    try {
      final Map<Version, String> encodedIds = telraNix.getTelraNixIds();

      JSONStringer stringer = new JSONStringer();
      JSONWriter writer = stringer.object();

      Long tdl = null;

      try {
        // A missing or unavailable TDL is swallowed so the key is still written, with a null
        // value, rather than dropping the whole object.
        tdl = telraNix.getTdl(TdlResolution.MILLISECONDS);
      } catch (TelraNixException ignored) {}

      writer.key(TDL_KEY).value(tdl);

      // One key per configured version, named by the version's string form, holding that version's
      // encoded id.
      for (Map.Entry<Version, String> entry : encodedIds.entrySet()) {
        writer.key(entry.getKey().toString()).value(entry.getValue());
      }

      writer.endObject();

      return stringer.toString();
    } catch (Exception e) {
      return "{ }";
    }
  }
}
