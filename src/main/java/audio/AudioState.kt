package audio

/**
 * The live views' speaker state as they last set it: 5 with the sound on, 6 muted.
 */
object AudioState {
    @JvmField
    var voiceMode = 0
}
