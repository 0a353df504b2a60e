/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.bridarex.magicbox.ui.dialog;

public final class DialogStub {
}
