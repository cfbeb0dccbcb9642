package com.telranix.api;

import java.util.Map;

class PayloadCompressor
{
   private static final String URI64_ENCODING_TABLE =
         ".0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

   /**
    * Produces the version's replacement substitution, then a two-character header, the Huffman
    * bits packed six at a time into URI64 characters, and three trailing CRC characters.
    */
   static String compressPayload(String payload, int version) throws CompressionException
   {
      String[] replacementArray = CompressionDataStructures.getInstance().getReplacementArray(version);
      Map<Character, HuffInfo> huffmanTable = CompressionDataStructures.getInstance().getHuffTable(version); 

      if (replacementArray == null) 
         throw new CompressionException("Replacement table not available for compression version: " + version);
      if (huffmanTable == null) 
         throw new CompressionException("Huffman table not available for compression version: " + version);

      //crc16 sums the uncompressed string
      int crc16 = CRC16.crc16(payload);

      // Each replacement string becomes a single control character numbered by its index plus one,
      // so index 0 maps to char 1 and char 0 stays free for the terminator. Order matters when
      // entries overlap, because earlier replacements run first.
      for (int x=0; x < replacementArray.length; x++)
      {
         payload = payload.replace(replacementArray[x], String.valueOf((char)(x+1)));
      }

      Emitter emitter = new Emitter(huffmanTable);

      // header: each of the first two characters carries three bits of the length
      // in its upper half and three bits of the version in its lower half
      emitter.emit( new HuffInfo(6, (payload.length()&0x07)<<3 | (version&0x38)>>>3));
      emitter.emit( new HuffInfo(6, payload.length()&0x38    | version&0x07));

      // scan through byte stream translating bytes to the huffman tree output
      for (int i=0 ; i < payload.length() ; i++)
      {
         char currentChar = payload.charAt(i);
         HuffInfo huffInfo = huffmanTable.get(currentChar);
         if (huffInfo == null)
            throw new CompressionException("Uncompressed payload contains invalid character: '" +
                                           currentChar + "' (ASCII code " + (int)currentChar + ") at index " + i);

         emitter.emit(huffInfo);
      }

      // The CRC is taken before substitution, so the decompressor must compare it against the
      // fully expanded text.
      return emitter.finish(crc16);
   }

   private static class Emitter
   {
      private int bitCount = 0;
      private int buffer = 0;

      private final StringBuilder output = new StringBuilder();
      private final Map<Character, HuffInfo> huffmanTable;

      private Emitter(Map<Character, HuffInfo> huffmanTable)
      {
         this.huffmanTable = huffmanTable;
      }

      /**
       * Bits accumulate most significant first, and fewer than six are left pending after each
       * call, so the buffer stays small as long as each code is short.
       */
      private void emit( HuffInfo huffInfo)
      {
         buffer = (buffer << huffInfo.bitCount) | huffInfo.binary;
         bitCount += huffInfo.bitCount;

         // shift and transmit and remove things from the incoming buffer until we
         // have < 6 bits left to transmit
         while (bitCount >= 6)
         {
            // emit as six bits of URI64
            int tmp = (buffer >> (bitCount-6)) & 0x3f;
            char outputChar = URI64_ENCODING_TABLE.charAt(tmp);
            output.append(outputChar);

            bitCount -= 6;
            // Clears the six bits just written so that only the pending low bits remain in the
            // buffer.
            buffer ^= (tmp<<bitCount);
         }
      }

      private String finish(int crc16)
      {
         // The three characters hold bits 12-17, 6-11 and 0-5, so the CRC must fit in 18 bits to
         // round-trip.
         int crcLeft   = (crc16 >>12) ;
         int crcMiddle = (crc16 >> 6) & 0x3f ;
         int crcRight  = (crc16     ) & 0x3f ;

         // Emit the NULL termination token
         emit(huffmanTable.get('\0'));

         // Flush out the buffer to the output
         if (bitCount > 0)
         {
            // Zero padding up to the next six-bit boundary; the decoder stops at the terminator
            // and never reads these bits.
            emit(new HuffInfo(6-bitCount, 0));
         }
         
         output.append(URI64_ENCODING_TABLE.charAt(crcLeft)).append(URI64_ENCODING_TABLE.charAt(crcMiddle))
               .append(URI64_ENCODING_TABLE.charAt(crcRight));

         return output.toString();
      }
   }
}
