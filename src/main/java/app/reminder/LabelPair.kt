package app.reminder

/**
 * EventBus message: the lullaby playing on the device changed (play state, music name).
 */
class LabelPair(val state: String?, val music: String?)
