/*
 * Declares an empty final class with no fields or methods.
 */
package com.bridarex.tencent_iot.view;

public final class PlaceholderViewTwo {
}
