package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs block on the main thread and returns its result. */
suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/** Runs block on the IO threads and returns its result. */
suspend fun <T> withIo(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

/** withMain and withIo under the names other screens call them by. */
suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T = withMain(block)
suspend fun <T> withUi(block: suspend CoroutineScope.() -> T): T = withMain(block)
suspend fun <T> runOnMain(block: suspend CoroutineScope.() -> T): T = withMain(block)
suspend fun <T> withIO(block: suspend CoroutineScope.() -> T): T = withIo(block)
suspend fun <T> withIoContext(block: suspend CoroutineScope.() -> T): T = withIo(block)
suspend fun <T> withBackground(block: suspend CoroutineScope.() -> T): T = withIo(block)
suspend fun <T> runOnIo(block: suspend CoroutineScope.() -> T): T = withIo(block)

/** Runs block in a scope of its own: the caller resumes once it and all it started are done. */
suspend fun runInScope(block: suspend CoroutineScope.() -> Unit) = coroutineScope(block)

object CoroutineUtils {
    suspend fun <T> withIO(block: suspend CoroutineScope.() -> T): T = withIo(block)
    suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T = coroutine.withMain(block)
}

object DispatcherUtils {
    suspend fun <T> runOnMain(block: suspend CoroutineScope.() -> T): T = withMain(block)
    suspend fun <T> runInBackground(block: suspend CoroutineScope.() -> T): T = withIo(block)
}

/** Work that outlives the view that started it (image downloads of list rows). */
object CoroutineLauncher {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
