package cmd

import java.io.Serializable

/** The common type of the commands the app sends to the magic box over MQTT. */
open class BaseCmdReq : Serializable
