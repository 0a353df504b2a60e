package com.bridarex.baselib.util

/**
 * JsonCallback under the name some screens give it: parses the JSON answer into T and calls back
 * on the main thread.
 */
abstract class BaseCallback<T> : JsonCallback<T>()
