/*
 * Loads a gzip-compressed JSON resource once into a shared singleton and derives three things for
 * each compression version: a list of replacement strings, a Huffman tree keyed by bit paths, and
 * a table from character to code. Each top-level key ends in "-N", and N becomes the integer
 * version. Each getter fills its cache for every version on its first call and then serves lookups
 * from that cache. All three are synchronized on the one instance, so no cache is read while it is
 * being filled. Parse and I/O failures reach callers as a CompressionException.
 */
package com.telranix.api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

class CompressionDataStructures {

  private static CompressionDataStructures instance;

  /**
   * Each version must supply exactly this many replacement strings, or the replacement lookup
   * throws.
   */
  private static final int NUMBER_OF_REPLACEMENTS = 31;

  /**
   * Parsed once in the constructor and read by all three lazy builders.
   */
  private JSONObject compressionJsonObject;

  private Map<Integer, String[]> replacementArrays;
  private Map<Integer, HuffNode> huffTrees;
  private Map<Integer, Map<Character, HuffInfo>> huffTables;

  /**
   * Lazy initialization; synchronized, like the lazily filled caches below, so that concurrent
   * first calls share one instance and never see a cache that is still being filled.
   */
  static synchronized CompressionDataStructures getInstance() throws CompressionException {
    if (instance == null) {
      instance = new CompressionDataStructures();
    }

    return instance;
  }

  private CompressionDataStructures()
      throws CompressionException {
    // The resource is resolved relative to this class's package, and try-with-resources closes
    // both streams. If the resource is absent or unreadable, the failure is wrapped as a
    // CompressionException.
    try (InputStream inputStream = CompressionDataStructures.class.getResourceAsStream("co.di");
         GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream)) {
      compressionJsonObject = new JSONObject(new JSONTokener(gzipInputStream));

    } catch (Exception ex) {
      throw new CompressionException(ex);
    }
  }

  @SuppressWarnings("unchecked")
  synchronized String[] getReplacementArray(int version) throws CompressionException {
    try {
      if (replacementArrays == null) {
        replacementArrays = new HashMap<Integer, String[]>();

        Iterator<String> versionIterator = compressionJsonObject.keys();

        while (versionIterator.hasNext()) {
          String compressionVersionString = versionIterator.next();
          // Takes the text after the first hyphen, so "x-3" gives version 3. A key with no hyphen
          // or a non-numeric suffix throws, and the exception is wrapped.
          Integer compressionVersion
              = Integer.parseInt(compressionVersionString.split("-")[1]);

          JSONObject versionObject = compressionJsonObject.getJSONObject(compressionVersionString);

          JSONArray replacementJsonArray = versionObject.getJSONArray("replacements");
          String[] replacements = new String[replacementJsonArray.length()];

          if (replacements.length != NUMBER_OF_REPLACEMENTS) {
            throw new CompressionException("Invalid number of replacements: " + replacements.length);
          } else {
            for (int i = 0; i < replacements.length; i++) {
              replacements[i] = replacementJsonArray.getString(i);
            }

            replacementArrays.put(compressionVersion, replacements);
          }
        }
      }

      // An unknown version yields null rather than an exception.
      return replacementArrays.get(version);
    } catch (CompressionException ex) {
      // Rethrown as is, so the count error is not wrapped a second time.
      throw ex;
    } catch (Exception ex) {
      throw new CompressionException(ex);
    }
  }

  @SuppressWarnings("unchecked")
  synchronized HuffNode getHuffTree(int version) throws CompressionException {
    // build a Huffman tree for each version of the compression detail JSON.
    try {
      if (huffTrees == null) {
        huffTrees = new HashMap<Integer, HuffNode>();

        Iterator<String> versionIterator = compressionJsonObject.keys();

        while (versionIterator.hasNext()) {
          String compressionVersionString = versionIterator.next();
          Integer compressionVersion
              = Integer.parseInt(compressionVersionString.split("-")[1]);

          JSONObject versionObject = compressionJsonObject.getJSONObject(compressionVersionString);

          JSONObject huffJsonObject = versionObject.getJSONObject("huffman");

          HuffNode huffTreeRoot = new HuffNode();

          Iterator<String> huffIterator = huffJsonObject.keys();

          while (huffIterator.hasNext()) {
            String huffAsciiCodeString = huffIterator.next();

            JSONArray huffTupleJsonArray = huffJsonObject.getJSONArray(huffAsciiCodeString);

            // Each entry is [code length, code bits], keyed by the character's decimal code.
            int huffLength = huffTupleJsonArray.getInt(0);
            int huffBinary = huffTupleJsonArray.getInt(1);

            int huffAsciiCode = Integer.parseInt(huffAsciiCodeString);

            HuffNode currentNode = huffTreeRoot;

            // Walks the code from its most significant bit, going left on 0 and right on 1 and
            // creating nodes as needed. For example, length 3 with bits 5 (binary 101) goes right,
            // left, right.
            for (int i = huffLength - 1; i >= 0; i--) {
              int bit = (huffBinary >> i) & 0x01;

              if (bit == 0) {
                if (currentNode.left == null) {
                  currentNode.left = new HuffNode();
                }

                currentNode = currentNode.left;
              } else {
                if (currentNode.right == null) {
                  currentNode.right = new HuffNode();
                }

                currentNode = currentNode.right;
              }

              // The character lands on the node reached after the last bit. A code of length zero
              // adds nothing.
              if (i == 0) {
                currentNode.value = (char) huffAsciiCode;
              }
            }
          }

          huffTrees.put(compressionVersion, huffTreeRoot);
        }
      }

      // Returns null for a version absent from the resource.
      return huffTrees.get(version);
    } catch (Exception e) {
      throw new CompressionException(e);
    }
  }

  @SuppressWarnings("unchecked")
  synchronized Map<Character, HuffInfo> getHuffTable(int version) throws CompressionException {
    try {
      if (huffTables == null) {
        huffTables = new HashMap<Integer, Map<Character, HuffInfo>>();

        Iterator<String> versionIterator = compressionJsonObject.keys();

        while (versionIterator.hasNext()) {
          String compressionVersionString = versionIterator.next();
          Integer compressionVersion
              = Integer.parseInt(compressionVersionString.split("-")[1]);

          JSONObject versionObject = compressionJsonObject.getJSONObject(compressionVersionString);

          JSONObject huffJsonObject = versionObject.getJSONObject("huffman");

          // The 128 is only an initial capacity, so more entries still fit.
          Map<Character, HuffInfo> huffmanTable = new HashMap<>(128);

          Iterator<String> huffJsonIterator = huffJsonObject.keys();

          while (huffJsonIterator.hasNext()) {
            String characterString = huffJsonIterator.next();

            JSONArray lengthAndBinary = huffJsonObject.getJSONArray(characterString);

            HuffInfo huffInfo = new HuffInfo(lengthAndBinary.getInt(0), lengthAndBinary.getInt(1));

            // The decimal key is cast to a char, so "65" maps to 'A'. Length and bits are kept
            // unchanged, giving the character-to-code direction that the tree inverts.
            huffmanTable.put((char) Integer.parseInt(characterString), huffInfo);
          }

          huffTables.put(compressionVersion, huffmanTable);
        }
      }

      return huffTables.get(version);

    } catch (Exception e) {
      throw new CompressionException(e);
    }
  }
}
