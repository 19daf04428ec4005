/*
 * Declares an empty public final class with no members.
 */
package com.norratro.utils.service;

public final class ServiceConstants {
}
