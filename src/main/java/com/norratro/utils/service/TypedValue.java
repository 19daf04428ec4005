/*
 * Pairs an int with its ValueFormat; stored in attribute slots and serialized with them so apply
 * can report both.
 */
package com.norratro.utils.service;

import java.io.Serializable;

final class TypedValue implements Serializable
{
    private ValueFormat type;
    private int value;

    TypedValue(ValueFormat type, int value)
    {
        this.type = type;
        this.value = value;
    }

    final ValueFormat getType()
    {
        return type;
    }

    final int getValue()
    {
        return value;
    }
}
