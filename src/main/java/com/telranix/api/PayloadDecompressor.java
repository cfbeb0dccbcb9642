package com.telranix.api;

/**
 * Reverses PayloadCompressor: it walks the Huffman tree bit by bit, expands replacement codes, and
 * checks the trailing CRC.
 */
class PayloadDecompressor
{
   private static final String SIGNATURE = "TF1";
   private static final int URI64_HIGHEST_CODE = 122;
   private static final int URI64_NO_ENCODING = -1;
   /**
    * Indexed directly by the character code, so any character above 'z' must be rejected before
    * lookup.
    */
   private static final int[] URI64_DECODE_TABLE = new int[URI64_HIGHEST_CODE + 1];

   static
   {
      for (int i = 0; i < URI64_DECODE_TABLE.length; i++)
      {
         URI64_DECODE_TABLE[i] = URI64_NO_ENCODING;
      }

      URI64_DECODE_TABLE['.'] = 0;

      URI64_DECODE_TABLE['0'] = 1;
      URI64_DECODE_TABLE['1'] = 2;
      URI64_DECODE_TABLE['2'] = 3;
      URI64_DECODE_TABLE['3'] = 4;
      URI64_DECODE_TABLE['4'] = 5;
      URI64_DECODE_TABLE['5'] = 6;
      URI64_DECODE_TABLE['6'] = 7;
      URI64_DECODE_TABLE['7'] = 8;
      URI64_DECODE_TABLE['8'] = 9;
      URI64_DECODE_TABLE['9'] = 10;

      URI64_DECODE_TABLE['A'] = 11;
      URI64_DECODE_TABLE['B'] = 12;
      URI64_DECODE_TABLE['C'] = 13;
      URI64_DECODE_TABLE['D'] = 14;
      URI64_DECODE_TABLE['E'] = 15;
      URI64_DECODE_TABLE['F'] = 16;
      URI64_DECODE_TABLE['G'] = 17;
      URI64_DECODE_TABLE['H'] = 18;
      URI64_DECODE_TABLE['I'] = 19;
      URI64_DECODE_TABLE['J'] = 20;
      URI64_DECODE_TABLE['K'] = 21;
      URI64_DECODE_TABLE['L'] = 22;
      URI64_DECODE_TABLE['M'] = 23;
      URI64_DECODE_TABLE['N'] = 24;
      URI64_DECODE_TABLE['O'] = 25;
      URI64_DECODE_TABLE['P'] = 26;
      URI64_DECODE_TABLE['Q'] = 27;
      URI64_DECODE_TABLE['R'] = 28;
      URI64_DECODE_TABLE['S'] = 29;
      URI64_DECODE_TABLE['T'] = 30;
      URI64_DECODE_TABLE['U'] = 31;
      URI64_DECODE_TABLE['V'] = 32;
      URI64_DECODE_TABLE['W'] = 33;
      URI64_DECODE_TABLE['X'] = 34;
      URI64_DECODE_TABLE['Y'] = 35;
      URI64_DECODE_TABLE['Z'] = 36;

      URI64_DECODE_TABLE['_'] = 37;

      URI64_DECODE_TABLE['a'] = 38;
      URI64_DECODE_TABLE['b'] = 39;
      URI64_DECODE_TABLE['c'] = 40;
      URI64_DECODE_TABLE['d'] = 41;
      URI64_DECODE_TABLE['e'] = 42;
      URI64_DECODE_TABLE['f'] = 43;
      URI64_DECODE_TABLE['g'] = 44;
      URI64_DECODE_TABLE['h'] = 45;
      URI64_DECODE_TABLE['i'] = 46;
      URI64_DECODE_TABLE['j'] = 47;
      URI64_DECODE_TABLE['k'] = 48;
      URI64_DECODE_TABLE['l'] = 49;
      URI64_DECODE_TABLE['m'] = 50;
      URI64_DECODE_TABLE['n'] = 51;
      URI64_DECODE_TABLE['o'] = 52;
      URI64_DECODE_TABLE['p'] = 53;
      URI64_DECODE_TABLE['q'] = 54;
      URI64_DECODE_TABLE['r'] = 55;
      URI64_DECODE_TABLE['s'] = 56;
      URI64_DECODE_TABLE['t'] = 57;
      URI64_DECODE_TABLE['u'] = 58;
      URI64_DECODE_TABLE['v'] = 59;
      URI64_DECODE_TABLE['w'] = 60;
      URI64_DECODE_TABLE['x'] = 61;
      URI64_DECODE_TABLE['y'] = 62;
      URI64_DECODE_TABLE['z'] = 63;
   }

   //------------------------------------------------------------------------------
   /**
   * Takes a compressed string as input and returns the uncompressed
   * string.
   * @param payload - The compressed payload to decompress
   * @return The uncompressed payload.
   */
   @SuppressWarnings({"ConstantConditions"})
   static String decompressPayload(String payload) throws CompressionException
   {
      CompressionDataStructures compressionDataStructures = CompressionDataStructures.getInstance();

      //payload is already uncompressed
      if (payload.startsWith(SIGNATURE))
      {
         return payload;
      }

      // At minimum the payload needs the two header characters plus the CRC characters.
      if (payload.length() < 4)
      {
         throw new CompressionException("Compressed payload is too short: " + payload);
      }

      //The version is encoded in the first two URI64 characters of the payload: the low three bits
      //of each character together form the version.
      int version = getCompressionVersion(payload);
      String[] replacementTable = compressionDataStructures.getReplacementArray(version);
      HuffNode rootHuffNode = compressionDataStructures.getHuffTree(version);

      if (replacementTable == null || rootHuffNode == null) 
         throw new CompressionException("Unknown payload version: " + version);

      StringBuilder builder = new StringBuilder();

      //declares a local node that is used to keep track of where we are in the huffman tree
      HuffNode currentHuffNode = rootHuffNode;

      //break up into each octet and decompress them
      //start at third octet, which is the start of the actual data
      for (int i = 2; i < payload.length(); i++)
      {
         char character = payload.charAt(i);

         if (character > URI64_HIGHEST_CODE)
         {
            throw new CompressionException("Invalid character (out of range) \'" + character +
                                                    "\'in payload: " + payload);
         }

         int hunk = URI64_DECODE_TABLE[character];

         if (hunk == URI64_NO_ENCODING)
         {
            throw new CompressionException("Invalid character (no mapping) \'" + character +
                                                    "\'in payload: " + payload);
         }

         //Six is chosen here because it is log2(64) and all of our data is packed into the URI64 encoding table
         //which is URI64_ENCODING_TABLE
         for (int j = 5; j >= 0; j--)
         {
            // Leaf values 1..31 are replacement-table indexes offset by one, matching the
            // (char)(x+1) substitution in the compressor.
            if (currentHuffNode.value > 0 && currentHuffNode.value < 32)
            {
               builder.append(replacementTable[currentHuffNode.value - 1]);

               //once we find something that we append, we re-initialize the CurrentNode pointer
               //so we are at the beginning of the huffman tree again
               currentHuffNode = rootHuffNode;
            }

            // 0xFFFF marks an internal node; any other value is a leaf, whose character is
            // appended.
            if (currentHuffNode.value != 0xFFFF)
            {
               //we have a character (most likely) that needs to be appended
               builder.append(currentHuffNode.value);

               //reinitialize to the top of the tree
               currentHuffNode = rootHuffNode;
            }

            //gets a 0 or a 1 out of the six bit window depending on position in bitshift row
            //switches behavior based off of that one or zero
            int bit = ((hunk >> j) & 1);

            //traverse the tree branches based on if we have a 0 or a 1, traverse to left child or
            //right child
            if (bit == 0 /* 0 == traverse left */)
               currentHuffNode = currentHuffNode.left;
            else
               /* 1 == traverse right */
               currentHuffNode = currentHuffNode.right;

            // Value 0 is the terminator leaf emitted by finish; padding and CRC characters after
            // it are ignored.
            if (currentHuffNode.value == 0)
            {
               //terminating null  fires off here
               for (int k = payload.length() - 3; k < payload.length(); k++)
               {
                  if (payload.charAt(k) > URI64_HIGHEST_CODE)
                  {
                     throw new CompressionException("Invalid CRC character (out of range) in payload: " + payload);
                  }
               }
               int crcLeft = PayloadDecompressor.URI64_DECODE_TABLE[payload.charAt(payload.length()-3)];
               int crcMiddle = PayloadDecompressor.URI64_DECODE_TABLE[payload.charAt(payload.length()-2)];
               int crcRight = PayloadDecompressor.URI64_DECODE_TABLE[payload.charAt(payload.length()-1)];
               int compressedCrc16 = ((crcLeft << 12) | (crcMiddle << 6) | crcRight);
               String uncompressed = builder.toString();
               int uncompressedCrc16 = CRC16.crc16(uncompressed);

               if (compressedCrc16 != uncompressedCrc16)
               {
                  throw new CompressionException("Malformed payload. Checksums do not match. [" +
                           uncompressedCrc16 + "] != [" + compressedCrc16 + "]");
               }

               return builder.toString();
            }
         }
      }

      // Reached when the input ends without ever hitting the terminator.
      throw new CompressionException("Truncated payload: " + payload);
   }

   //-----------------------------------------------------------------------------

   public static int getCompressionVersion(String payload) throws CompressionException
   {
      if (payload.length() < 2)
      {
         throw new CompressionException("Compressed payload is too short: " + payload);
      }
      char firstChar = payload.charAt(0);
      char secondChar = payload.charAt(1);

      if (firstChar > URI64_HIGHEST_CODE || secondChar > URI64_HIGHEST_CODE)
      {
         throw new CompressionException("Payload header is invalid - beyond URI64: " + payload);
      }

      int firstCharBinary = PayloadDecompressor.URI64_DECODE_TABLE[firstChar];
      int secondCharBinary = PayloadDecompressor.URI64_DECODE_TABLE[secondChar];

      if (firstCharBinary == URI64_NO_ENCODING || secondCharBinary == URI64_NO_ENCODING)
      {
         throw new CompressionException("Payload header is invalid - non URI64: " + payload);
      }

      // The version is the low three bits of each header character; for example a first value of
      // 13 (binary 001101) and a second of 10 (001010) give (5<<3)|2 = 42.
      return ((firstCharBinary & 0x07) << 3) | (secondCharBinary & 0x07);
   }
}
