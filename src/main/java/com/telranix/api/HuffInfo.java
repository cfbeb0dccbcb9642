/*
 * Pairs a code length in bits with an int holding those bits.
 */
package com.telranix.api;

class HuffInfo {
    public int bitCount;
    public int binary;

    public HuffInfo(int bitCount, int binary) {
        this.bitCount = bitCount;
        this.binary = binary;
    }
}
