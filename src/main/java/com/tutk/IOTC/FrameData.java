/*
 * Pairs a byte array with an int length; both fields package-private.
 */
package com.tutk.IOTC;

class FrameData {
    byte[] data;
    int length;
}
