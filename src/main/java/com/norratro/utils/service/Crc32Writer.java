/*
 * Extends CRC32 with helpers that feed an int as four bytes, low byte first, and a long as its low
 * then high 32-bit halves, so a fixed field order always yields the same checksum.
 */
package com.norratro.utils.service;

import java.util.zip.CRC32;

final class Crc32Writer extends CRC32
{
    public final void writeInt(int v)
    {
        update((v >> 0 ) & 0xFF);
        update((v >> 8 ) & 0xFF);
        update((v >> 16) & 0xFF);
        update((v >> 24) & 0xFF);
    }

    public final void writeLong(long v)
    {
        writeInt((int)((v >> 0 ) & 0xFFFFFFFFl));
        writeInt((int)((v >> 32) & 0xFFFFFFFFl));
    }
}
