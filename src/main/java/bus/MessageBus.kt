package bus

/** The app's event bus under the name some screens import: EventBus's default bus. */
typealias MessageBus = org.greenrobot.eventbus.EventBus
