package event

/**
 * EventBus message of the home page: the picture and id of the found-goods card that the server
 * currently offers.
 */
class GoodThingsEvent(val smallPic: String?, val cfid: String?)
