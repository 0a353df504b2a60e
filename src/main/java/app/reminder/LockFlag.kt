package app.reminder

/**
 * EventBus message from the media library of a Tencent camera page: its grid entered (true) or
 * left edit mode, so the page locks its own controls meanwhile.
 */
class LockFlag(val isLocked: Boolean)
