/*
 * Declares Record storage operations: insert, update and lookup by code.
 */
package share.data

interface RecordStore {

    fun insert(record: Record): Long?

    fun update(record: Record): Int

    fun findByCode(code: String): Record?
}
