/*
 * Routes suspend blocks to coroutine.withMain or coroutine.withIo and returns whatever the block
 * yields.
 */
package dispatch

import coroutine.withIo
import kotlinx.coroutines.CoroutineScope

object DispatcherHelper {
    suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T = coroutine.withMain(block)
    suspend fun <T> withBackground(block: suspend CoroutineScope.() -> T): T = withIo(block)
}
