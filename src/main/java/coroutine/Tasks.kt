package coroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs blocking work (file copies, database writes) off the main thread and returns its result.
 */
suspend fun <T> runTask(block: () -> T): T = withContext(Dispatchers.IO) { block() }
