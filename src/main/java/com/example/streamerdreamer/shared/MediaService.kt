/*
 * Runs a media3 session service that owns one ExoPlayer and one MediaSession wrapping it, both
 * created in onCreate and released in onDestroy. Every controller that connects receives that
 * single session from onGetSession. Started intents carry the commands: Play and Pause go straight
 * to the player, while Prepare loads the URI from the "MEDIA_URI" extra. Because onCreate runs
 * before any onStartCommand, both lateinit fields are set before a command arrives.
 */
package com.example.streamerdreamer.shared

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import co.za.solrovel.shared.helper.MediaServiceCommands

class MediaService : MediaSessionService() {
    private lateinit var mediaSession: MediaSession
    private lateinit var player: ExoPlayer

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        mediaSession = MediaSession.Builder(this, player).build()
        Log.i("MediaService-StreamLog", "onCreate executed...")
    }

    override fun onGetSession(controller: MediaSession.ControllerInfo): MediaSession {
        Log.i("MediaService-StreamLog", "onGetSession executed...")
        return mediaSession
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("MediaService-StreamLog", "onStartCommand executed...")
        Log.i("MediaService-StreamLog", "Command received: ${intent?.action}")

        // A null intent is only logged. A Prepare without a "MEDIA_URI" extra is dropped without
        // any message.
        if (intent != null) {
            when (intent.action) {
                MediaServiceCommands.Play -> player.play()
                MediaServiceCommands.Pause -> player.pause()
                MediaServiceCommands.Prepare -> {
                    val mediaUri = intent.getStringExtra("MEDIA_URI")
                    if (mediaUri != null) {
                        prepareMedia(Uri.parse(mediaUri))
                    }
                }
                else -> Log.e("MediaService-StreamLog", "Invalid command received.")
            }
        }

        // The superclass's result decides the return value, so restart behaviour is left to
        // MediaSessionService.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Playback begins on its own once the player first reaches STATE_READY after this Prepare, so
     * Prepare alone starts the stream without a Play command.
     */
    private fun prepareMedia(mediaUri: Uri) {
        Log.i("MediaService-StreamLog", "prepareMedia executed...")
        val mediaItem = MediaItem.fromUri(mediaUri)
        // This replaces whatever item was loaded, so a new Prepare switches streams rather than
        // queueing one.
        player.setMediaItem(mediaItem)
        player.prepare()

        // Each Prepare adds its own listener. Two Prepares issued before READY leave two
        // listeners, and both call play at the first READY.
        player.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == androidx.media3.common.Player.STATE_READY) {
                    // Once only, so a later Prepare or Pause isn't overridden.
                    player.removeListener(this)
                    player.play()
                    Log.i("MediaService-StreamLog", "Playback started.")
                }
            }
        })
    }

    /**
     * Both objects are released here, and the service does not use them again after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
        mediaSession.release()
        Log.i("MediaService-StreamLog", "onDestroy executed...")
    }
}
