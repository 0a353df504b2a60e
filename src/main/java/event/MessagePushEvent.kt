package event

/**
 * A push that was opened: the device it is about and the kind of event. Posted sticky, so the home
 * page picks it up once it is there.
 */
class MessagePushEvent(val deviceId: String?, val eventType: String?)
