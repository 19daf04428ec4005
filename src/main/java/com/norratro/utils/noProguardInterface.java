package com.norratro.utils;

/**
 * Marks a class whose members are called by name (JavaScript bridges, engine callbacks), so that
 * the shrinker keeps them.
 */
public interface noProguardInterface {
}
