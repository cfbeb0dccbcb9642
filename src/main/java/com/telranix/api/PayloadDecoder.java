package com.telranix.api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Splits a semicolon-separated payload into its signature, revision and parameter values, naming
 * each value from the format list for that revision.
 */
final class PayloadDecoder
{
   /**
    * Disable the default constructor.
    */
   private PayloadDecoder()
   {
   }

   private static final String SIGNATURE = "TF1";
   private static final String PAYLOAD_DESC_FILE = "pd.di";

   static final TreeMap<Integer,JSONArray> REVISION_TO_PAYLOAD_FMT;

   /**
    * Parse the pd.di file for collector device decoding configuration as shipped with this agent.
    */
   static
   {
      // Formats come from a resource that is decrypted before parsing; any failure makes class
      // initialization fail, so the class becomes unusable.
      REVISION_TO_PAYLOAD_FMT = new TreeMap<Integer,JSONArray>();
      try
      {
         InputStream inputStream = PayloadDecoder.class.getResourceAsStream(PAYLOAD_DESC_FILE);
         JSONObject payloadDesc;
         try (DecryptionInputStream decryptionInputStream = new DecryptionInputStream(inputStream))
         {
            payloadDesc = new JSONObject(new JSONTokener(decryptionInputStream));
         }
         Iterator<String> revIterator = payloadDesc.keys();
         while (revIterator.hasNext())
         {
            String revisionString = revIterator.next();
            Integer revision = Integer.parseInt(revisionString);
            REVISION_TO_PAYLOAD_FMT.put(revision, payloadDesc.getJSONArray(revisionString));
         }
      }
      catch (Exception ex)
      {
         throw new TelraNixRuntimeException("Error during initialization: " + ex.getMessage(), ex);
      }
   }

   /**
    * Decode the collector payload string provided.
    *
    * @param data the payload string, compressed or uncompressed
    * @return a Map of parameter name to parameter value for the decoded data
    * @throws com.telranix.api.TelraNixException
    *          if there is any problem with the input data
    */
   static Map<String, String> decodeCollectorPayload(String data) throws TelraNixException
   {
      if (data == null)
      {
         throw new TelraNixException("Null payload.");
      }
      String payload;
      try {
         // Anything that fails to decompress is treated as plain text, so a corrupt compressed
         // payload surfaces later as a signature error.
         payload = PayloadDecompressor.decompressPayload(data);
      } catch (Exception ex) {
         payload = data;
      }

      int startIndex = 0;
      int endIndex = payload.indexOf(';');
      //payload signature
      if (endIndex == -1)
      {
         throw new TelraNixException("Invalid payload: " + payload);
      }
      String currentToken = payload.substring(startIndex, endIndex);

      if (!SIGNATURE.equals(currentToken))
      {
         throw new TelraNixException("Invalid signature in payload: " + currentToken);
      }

      startIndex = endIndex + 1;  //skipping the ;

      endIndex = payload.indexOf(';', startIndex);
      //payload revision
      if (endIndex == -1)
      {
         throw new TelraNixException("Invalid payload: " + payload);
      }
      currentToken = payload.substring(startIndex, endIndex);
      Integer revision;
      try
      {
         revision = Integer.parseInt(currentToken);
      }
      catch (Exception nfe)
      {
         throw new TelraNixException("Invalid revision number in payload: " + currentToken, nfe);
      }
      JSONArray paramArray = REVISION_TO_PAYLOAD_FMT.get(revision);
      // An unknown revision falls back to the highest known revision, so newer payloads still
      // decode positionally. The fallback throws if the format file defined no revisions.
      if (paramArray == null)
      {
         //Unrecognized payload version. Using the last known payload version to decode the payload.
         paramArray = REVISION_TO_PAYLOAD_FMT.get(REVISION_TO_PAYLOAD_FMT.lastKey());
      }
      //payload param values
      Map<String, String> paramNameToParamValue = new HashMap<String, String>();
      for (int i = 0; i < paramArray.length(); i++)
      {
         // Every value, including the last one, must be followed by ';'; if there are too few
         // separators, the whole payload is rejected.
         startIndex = endIndex + 1;  //skipping the ;
         endIndex = payload.indexOf(';', startIndex);
         if (endIndex == -1)
         {
            throw new TelraNixException("Payload missing some elements: " + payload);
         }
         try
         {
            String paramValue = payload.substring(startIndex, endIndex);
            // Empty values are left out of the map rather than being stored as empty strings.
            if (!"".equals(paramValue))
            {
               String unescapedParamValue = Utility.unescape(paramValue);
               paramNameToParamValue.put(paramArray.getString(i), unescapedParamValue);
            }
         }
         catch (Exception ex)
         {
            throw new TelraNixException(ex);
         }
      }
      return paramNameToParamValue;
   }
}
