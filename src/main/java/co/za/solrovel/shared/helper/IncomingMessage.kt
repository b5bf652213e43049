/*
 * Holds one message's fields as strings, each defaulting to empty.
 */
package co.za.solrovel.shared.helper

data class IncomingMessage(
    val Heading:String = "",
    val MediaId:String = "",
    val ImageUrl:String = "",
    val Presenter:String = "",
    val Show:String = "",
    val ShowImage:String = "",
    val StreamUrl:String = "",
    val Subheading:String = ""
)
