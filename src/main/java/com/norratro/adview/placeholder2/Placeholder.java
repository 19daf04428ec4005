/*
 * An empty final class with no members or behavior.
 */
package com.norratro.adview.placeholder2;

public final class Placeholder {
}
