package log

/** The tag the pages' log lines go under. */
object LogConfig {
    const val TAG = "BridaRex"
}
