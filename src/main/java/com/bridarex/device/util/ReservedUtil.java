/*
 * Declares a final class with no fields or methods, so it has no behaviour.
 */
package com.bridarex.device.util;

public final class ReservedUtil {
}
