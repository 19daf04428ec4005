/*
 * Records which source produced the cached device id; getIdPrefix maps each value to a label.
 */
package com.norratro.utils.service;

enum IdSource
{
    NONE,
    IMEI,
    WIFIMAC
}
