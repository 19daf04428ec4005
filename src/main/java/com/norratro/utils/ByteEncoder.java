package com.norratro.utils;

/**
 * Base64Encoder under the name that the device id and the error mail use.
 */
public class ByteEncoder extends Base64Encoder {
}
