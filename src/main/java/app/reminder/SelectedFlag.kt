package app.reminder

/** EventBus message of the reminder (R1): a ring's setting was saved on the device; the reminder screen loads the device again. */
class SelectedFlag(val selected: Boolean)
