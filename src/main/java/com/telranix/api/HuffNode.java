/*
 * Binary tree node with left and right children; value starts at 0xFFFF.
 */
package com.telranix.api;

class HuffNode {
    public char value = 0xFFFF;
    public HuffNode left, right;
}
