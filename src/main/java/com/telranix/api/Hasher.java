/*
 * Computes TelraNix ID strings. A static initializer reads a recipe description resource into
 * PARAMETER_MAP and RECIPE_MAP, where each internal recipe version names an ordered list of
 * parameters. generateInternalRecipeVersionMap first picks an internal recipe for each requested
 * Version, based on one collected parameter and the user-agent header. hashInputData then walks
 * each chosen recipe, concatenates the matching header, collected or virtual values plus the
 * optional salt, and returns the SHA-1 digest as upper-case hex for each Version. The static maps
 * are written only during class initialization and are just read afterwards.
 */
package com.telranix.api;

import com.telranix.config.Version;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to hash data.
 */
final class Hasher {
    /**
     * No instance is needed, since every field and method of the class is static.
     */
    private Hasher() {
    }

    /**
     * Maps each parameter name to its Parameter, filled from the "parameters" object; recipe
     * entries are resolved through it by name.
     */
    static protected final Map<String, Parameter> PARAMETER_MAP
            = new HashMap<String, Parameter>();
	/**
	 * Holds the ordered parameter list for each internal recipe version, filled from the "recipes"
	 * object. The list order fixes the order in which values are concatenated before hashing, so
	 * reordering a recipe changes every ID it produces.
	 */
	static protected final Map<InternalRecipeVersion, List<Parameter>> RECIPE_MAP
	        = new EnumMap<InternalRecipeVersion, List<Parameter>>(InternalRecipeVersion.class);
    /**
     * Resolved relative to PayloadDecoder's package, because getResourceAsStream is given a
     * relative name.
     */
    private static final String RECIPE_DESC_PATH = "rd.di";
    /**
     * Holds the versions whose internal recipe depends on whether the user agent looks mobile or
     * tablet; they are looked up in MOBILE_CHOICE_MAP or DESKTOP_CHOICE_MAP, and all other
     * versions in SIMPLE_WRAPPER_MAP.
     */
    private static final Set<Version> DYNAMIC_RECIPE_SET = new HashSet<Version>(16);
	private static final Map<Version, InternalRecipeVersion> SIMPLE_WRAPPER_MAP = new HashMap<Version, InternalRecipeVersion>(16);
	private static final Map<Version, InternalRecipeVersion> MOBILE_CHOICE_MAP = new HashMap<Version, InternalRecipeVersion>(16);
	private static final Map<Version, InternalRecipeVersion> DESKTOP_CHOICE_MAP = new HashMap<Version, InternalRecipeVersion>(16);
    /**
     * Upper-case digits, so every ID comes out as upper-case hex.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Keeps one MessageDigest per thread, because a MessageDigest holds state while hashing and
     * must not be used by two threads at once.
     */
    private static final ThreadLocal<MessageDigest> SHA1;
    /**
     * A non-empty value for this collected parameter forces the ODIN_3_3_17 recipe for every
     * requested version.
     */
    private static final String PARAM_NAME_ODIN_ID = "Sha1WifiMac";
    static {
    	// Any failure below, including a missing or unreadable resource, is rethrown as
    	// TelraNixRuntimeException, so class initialization fails and the class cannot be used
    	// afterwards.
    	try {
	        SHA1 = new ThreadLocal<MessageDigest>() {
	            @Override
	            protected MessageDigest initialValue() {
	                try {
	                    // Runs lazily on the first get() in each thread, so a missing SHA1
	                    // provider surfaces during hashing rather than during class
	                    // initialization.
	                    return MessageDigest.getInstance("SHA1");
	                } catch (NoSuchAlgorithmException ex) {
	                    throw new TelraNixRuntimeException(ex);
	                }
	            }
	        };

        	// These four versions are the only keys of this set and of both choice maps, so every
        	// dynamic version has both a mobile choice and a desktop choice.
        	DYNAMIC_RECIPE_SET.add(Version.ISOLATED_4_3);
        	DYNAMIC_RECIPE_SET.add(Version.ISOLATED_4_3_S);
        	DYNAMIC_RECIPE_SET.add(Version.WEB_4_0);
        	DYNAMIC_RECIPE_SET.add(Version.WEB_APP_BRIDGE_4_0);
        	
        	MOBILE_CHOICE_MAP.put(Version.ISOLATED_4_3, InternalRecipeVersion.MOBILE_ISOLATED_4_3);
        	MOBILE_CHOICE_MAP.put(Version.ISOLATED_4_3_S, InternalRecipeVersion.MOBILE_ISOLATED_4_3_S);
        	// On mobile, both web versions share the WEB_APP_BRIDGE_2_3_16 recipe.
        	MOBILE_CHOICE_MAP.put(Version.WEB_4_0, InternalRecipeVersion.WEB_APP_BRIDGE_2_3_16);
			MOBILE_CHOICE_MAP.put(Version.WEB_APP_BRIDGE_4_0, InternalRecipeVersion.WEB_APP_BRIDGE_2_3_16);
        	
        	// On desktop, every dynamic version uses the same WEB_2_3_16 recipe.
        	DESKTOP_CHOICE_MAP.put(Version.ISOLATED_4_3, InternalRecipeVersion.WEB_2_3_16);
        	DESKTOP_CHOICE_MAP.put(Version.ISOLATED_4_3_S, InternalRecipeVersion.WEB_2_3_16);
        	DESKTOP_CHOICE_MAP.put(Version.WEB_4_0, InternalRecipeVersion.WEB_2_3_16);
			DESKTOP_CHOICE_MAP.put(Version.WEB_APP_BRIDGE_4_0, InternalRecipeVersion.WEB_2_3_16);
        	
        	// Versions outside the dynamic set map one-to-one to the internal recipe of the same
        	// name.
        	SIMPLE_WRAPPER_MAP.put(Version.WEB_APP_BRIDGE_2_3_16, InternalRecipeVersion.WEB_APP_BRIDGE_2_3_16);
        	SIMPLE_WRAPPER_MAP.put(Version.WEB_2_3_16, InternalRecipeVersion.WEB_2_3_16);
        	SIMPLE_WRAPPER_MAP.put(Version.WEB_2_1_5, InternalRecipeVersion.WEB_2_1_5);

	        InputStream inputStream = 
	        		PayloadDecoder.class.getResourceAsStream(RECIPE_DESC_PATH);
	        JSONObject recipeDesc;
	        // try-with-resources closes the DecryptionInputStream once the JSON text has been
	        // parsed from it.
	        try (DecryptionInputStream decryptionInputStream
                    = new DecryptionInputStream(inputStream)) {
	            recipeDesc = new JSONObject(new JSONTokener(decryptionInputStream));
	        }
	        JSONObject parametersObject = recipeDesc.getJSONObject("parameters");
	        JSONObject recipesObject = recipeDesc.getJSONObject("recipes");
            // Parameters must be registered before the recipes below, because recipe entries are
            // resolved by name through PARAMETER_MAP.
            Iterator<String> keyIterator = parametersObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                JSONObject parameterObject = parametersObject.getJSONObject(key);
            	String stringParameterType = parameterObject.getString("type");
            	Parameter.Type type = null;
            	if ("HTTP_HEADER".equals(stringParameterType)) {
            		type = Parameter.Type.HTTP_HEADER;
            	} else if ("VIRTUAL".equals(stringParameterType)) {
            		type = Parameter.Type.VIRTUAL;
                } else if ("COLLECTED".equals(stringParameterType)) {
                    type = Parameter.Type.COLLECTED;
                }
            	Parameter parameter = new Parameter(key, type);
                PARAMETER_MAP.put(parameter.getName(), parameter);
            }
            // Each key must be the name of an InternalRecipeVersion constant, or valueOf throws
            // and initialization fails; its array lists parameter names in hashing order.
            keyIterator = recipesObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                JSONArray recipeElements = recipesObject.getJSONArray(key);
	            List<Parameter> recipe = new ArrayList<Parameter>();
	            for (int i = 0, length = recipeElements.length(); i < length; ++i)
                {
                    String element = recipeElements.getString(i);
                    recipe.add(PARAMETER_MAP.get(element));
                }
            	InternalRecipeVersion internalRecipeVersion =
                        InternalRecipeVersion.valueOf(key);
            	RECIPE_MAP.put(internalRecipeVersion, recipe);
            }
        } catch (Exception ex) {
            throw new TelraNixRuntimeException("Failed to initialize Hasher.", ex);
        }
    }

    /**
     * Calculates the TelraNix IDs for the given HTTP headers and collected parameters.
     *
     * @param normalizedHttpHeaderMap HTTP request headers lower-cased for parameter name lookup.
     * @param collectedParameterMap collected parameters including their decoded values.
     * @param virtualParameterMap the virtual parameters.
     * @param salt the optional unique String salt added to each feature ID's input data before the hash computation.
     *        May be null.
     * @param internalRecipeVersionMap the internal recipe to use for each requested version.
     *
     * @return map from version to the hex-encoded SHA-1 hash.
     */
    static Map<Version, String>
			hashInputData(Map<String, String> normalizedHttpHeaderMap,
						Map<String, String> collectedParameterMap,
                         Map<InternalRecipeVersion, Map<String, String>> virtualParameterMap,
                         String salt,
                         Map<Version, InternalRecipeVersion> internalRecipeVersionMap)
    {
        Map<Version,String> telraNixIds = new HashMap<Version,String>(16);
        
        // Produces one ID per entry; versions mapped to the same internal recipe get identical
        // hashes, since only the recipe, the inputs and the salt feed the digest.
        for (Map.Entry<Version, InternalRecipeVersion> internalRecipeVersionEntry : internalRecipeVersionMap.entrySet()) {
        	InternalRecipeVersion internalRecipeVersion = internalRecipeVersionEntry.getValue();
        	List<Parameter> recipe = RECIPE_MAP.get(internalRecipeVersion);
            // Checked only when the JVM runs with assertions enabled.
            assert recipe != null : "Unknown recipe: " + internalRecipeVersion;
        
	        // Values are concatenated with no separator, and a missing value adds nothing; for
	        // example, values "Mozilla", null and "en" give the input "Mozillaen".
	        StringBuilder builder = new StringBuilder();
	        for (Parameter parameter : recipe) {
	        	Map<String, String> parameterMap = null;
	        	String lookupKey = null;
	        	switch (parameter.getType()) {
		        	case COLLECTED:
		        		parameterMap = collectedParameterMap;
		        		lookupKey = parameter.getName();
		        		break;
		        	case HTTP_HEADER:
		        		parameterMap = normalizedHttpHeaderMap;
		        		// Header names are lower-cased to match the lower-cased keys of
		        		// normalizedHttpHeaderMap.
		        		lookupKey = parameter.getName().toLowerCase();
		        		break;
		        	case VIRTUAL:
		        		// Virtual values are kept separately for each internal recipe, so the same
		        		// parameter name can yield different values in different recipes.
		        		parameterMap = virtualParameterMap.get(internalRecipeVersion);
		        		lookupKey = parameter.getName();
		        		break;
	        	}
	        	String value = parameterMap.get(lookupKey);
	            if (value != null) {
	            	builder.append(value);
	            }
	        }
        
	        // The salt goes last, after all recipe values; a null salt leaves the input unsalted.
	        if (salt != null) {
	        	builder.append(salt);
	        }
	
	        byte[] dataBytes;
	        try {
	            // UTF-8 is a charset every Java platform must support, so this catch is not
	            // expected to run.
	            dataBytes = builder.toString().getBytes("UTF-8");
	        } catch (UnsupportedEncodingException unsupportedException) {
	            throw new TelraNixRuntimeException(unsupportedException);
	        }
	
	        // Clears any partial state left on this thread's digest before hashing; digest() also
	        // resets the digest when it finishes.
	        SHA1.get().reset();
	
	        byte[] hashBytes = SHA1.get().digest(dataBytes);
	
	        // Each byte becomes two hex digits, high nibble first, and the mask keeps each index
	        // in the range 0 to 15 even for negative bytes. For example, byte 0xA7 (-89) gives "A"
	        // then "7", and the 20 SHA-1 bytes give 40 characters.
	        builder = new StringBuilder(hashBytes.length * 2);
	        for (int index = 0; index < hashBytes.length; ++index) {
	            byte oneByte = hashBytes[index];
	            builder.append(HEX[((oneByte >>> 4) & 0x0F)]);
	            builder.append(HEX[(oneByte & 0x0F)]);
	        }
	
	        telraNixIds.put(internalRecipeVersionEntry.getKey(), builder.toString());
        }
        
        return telraNixIds;
    }
    
	/**
	 * Returns the list instance held in RECIPE_MAP itself, not a copy, or null for a version with
	 * no recipe.
	 */
	static List<Parameter> getRecipeParameters (
			InternalRecipeVersion internalRecipeVersion) {
		return RECIPE_MAP.get(internalRecipeVersion);
	}
	
	/**
	 * Chooses an internal recipe for each requested version; a version listed twice just
	 * overwrites its own entry.
	 */
	static Map<Version, InternalRecipeVersion> generateInternalRecipeVersionMap(List<Version> versions, 
			Map<String, String> normalizedHttpHeaderMap, Map<String, String> collectedParameterMap) {
		Map<Version, InternalRecipeVersion> internalRecipeVersionMap = new HashMap<Version, InternalRecipeVersion>(16);
		for (Version version : versions) {

            // This check does not depend on the version, so a non-empty value sends every version
            // to ODIN_3_3_17.
            String odinIdValue = collectedParameterMap.get(PARAM_NAME_ODIN_ID);
            if (odinIdValue != null && odinIdValue.length() != 0) {
                internalRecipeVersionMap.put(version, InternalRecipeVersion.ODIN_3_3_17);
            }
            else {
                String userAgent = normalizedHttpHeaderMap.get("user-agent");

                if (DYNAMIC_RECIPE_SET.contains(version)) {
                    // A request counts as mobile when either check returns non-null, so tablets
                    // also take the mobile recipe.
                    if (DeviceTypeAnalyzer.checkForMobile(userAgent) != null ||
                            DeviceTypeAnalyzer.checkForTablet(userAgent) != null) {
                        internalRecipeVersionMap.put(version, MOBILE_CHOICE_MAP.get(version));
                    } else {
                        internalRecipeVersionMap.put(version, DESKTOP_CHOICE_MAP.get(version));
                    }
                } else {
                    internalRecipeVersionMap.put(version, SIMPLE_WRAPPER_MAP.get(version));
                }
            }
        }
        return internalRecipeVersionMap;
    }
}
