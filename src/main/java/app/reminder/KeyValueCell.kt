/*
 * Pairs a string key with any value, possibly null; both are read-only.
 */
package app.reminder

class KeyValueCell(val key: String, val value: Any?)
