/*
 * Sends commands to MediaService as started-service intents. Prepare carries the stream URI under
 * the "MEDIA_URI" extra, which the service reads back by that same key. Because Prepare starts
 * playback once the player is ready, Play is needed only to resume after Pause.
 */
package co.za.solrovel.shared.helper

import android.content.Context
import android.content.Intent
import com.example.streamerdreamer.shared.MediaService

class playerHelperMethods {
    companion object {
        fun preparePlayer(context: Context, uri: String) {
            val intent = Intent(context, MediaService::class.java).apply {
                action = MediaServiceCommands.Prepare
                putExtra("MEDIA_URI", uri)
            }
            // The service is created first if it is not running, then receives this intent in
            // onStartCommand.
            context.startService(intent)
        }

        fun startPlayer(context: Context) {
            val intent = Intent(context, MediaService::class.java).apply {
                action = MediaServiceCommands.Play
            }
            context.startService(intent)
        }

        fun pausePlayer(context: Context) {
            val intent = Intent(context, MediaService::class.java).apply {
                action = MediaServiceCommands.Pause
            }
            context.startService(intent)
        }
    }
}
