/*
 * Holds the Prepare, Play and Pause command names as constants.
 */
package co.za.solrovel.shared.helper

class MediaServiceCommands {
    companion object {
        const val Prepare = "Prepare"
        const val Play = "Play"
        const val Pause = "Pause"
    }
}
