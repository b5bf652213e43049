/*
 * Builds the metadata and playback states that a MediaSessionCompat publishes. The two metadata
 * methods each settle on a title, artist, URI and image URL, start an asynchronous Picasso image
 * load, and set the metadata, with the downloaded bitmap as album art, only when that load is
 * still the session's latest. The companion's `loading` and `latest` collections are the state
 * every load shares. Both metadata methods record their target in `latest`, so a newer request
 * from either one supersedes an older pending one for the same session. The three playback-state
 * methods each replace the session's state outright.
 */
package co.za.solrovel.shared.helper

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.squareup.picasso.Picasso

/**
 * Only companion members exist, so every method is called on the class and the shared collections
 * live for the whole process.
 */
class mediaSessionHelperMethods {
    companion object {

        /** Picasso holds its targets weakly, so each one stays here until its image loads or fails. */
        private val loading = mutableSetOf<com.squareup.picasso.Target>()

        /** Each session's latest load; an earlier one that arrives after it is not published. */
        private val latest = java.util.WeakHashMap<MediaSessionCompat, com.squareup.picasso.Target>()

        /**
         * Maps a known media id to fixed image, title, URI and artist values. An unrecognised id
         * falls back to the ofmMediaId image, title and URI. For example, stasie2MediaId gives the
         * title "Bluebird Two", the URI AppConstants.Stasie2 and the artist "Bluebird FM".
         */
        fun setFixedMediaSession(mediaId: String, mediaSession: MediaSessionCompat) {
            val imageUrl = when (mediaId) {
                AppConstants.ofmMediaId -> "https://www.bluebird-radio.example/Images/Home/Station1_HeaderButton.png"
                AppConstants.stasie2MediaId -> "https://www.bluebird-radio.example/Images/Home/Station2_HeaderButton.png"
                AppConstants.extraMediaId -> "https://www.bluebird-radio.example/Images/Home/Station3_HeaderButton.png"
                else -> "https://www.bluebird-radio.example/Images/Home/Station1_HeaderButton.png"
            }

            val mediaTitle = when (mediaId) {
                AppConstants.ofmMediaId -> "Listen Live"
                AppConstants.stasie2MediaId -> "Bluebird Two"
                AppConstants.extraMediaId -> "Bluebird Plus"
                else -> "Listen Live"
            }

            val mediaUri = when (mediaId) {
                AppConstants.ofmMediaId -> AppConstants.ListenLive
                AppConstants.stasie2MediaId -> AppConstants.Stasie2
                AppConstants.extraMediaId -> AppConstants.OFMExtra
                else -> AppConstants.ListenLive
            }

            // A single comparison decides the artist, so ofmMediaId, stasie2MediaId and any
            // unknown id all get "Bluebird FM".
            val mediaArtists = if (mediaId != AppConstants.extraMediaId) {
                "Bluebird FM"
            } else {
                "The Music Man"
            }

            // Metadata is published only after the image arrives, so this method returns before
            // the session changes, and only if no later load was asked for the session. If the
            // load fails, nothing is set and the previous metadata stays.
            Picasso.get()
                .load(imageUrl)
                .into(object : com.squareup.picasso.Target {
                    // The target leaves `loading` before the check below, so a superseded load is
                    // released too and the set does not keep growing.
                    override fun onBitmapLoaded(bitmap: android.graphics.Bitmap, from: Picasso.LoadedFrom) {
                        loading.remove(this)
                        // This is an identity comparison. If another call for this session
                        // replaced the entry while the image was downloading, this bitmap is
                        // dropped.
                        if (latest[mediaSession] !== this) return
                        val metadata = MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaArtists)
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)  // Pass Bitmap here
                            .build()

                        // The builder holds only the five keys put above, so the new metadata
                        // replaces the previous set as a whole.
                        mediaSession.setMetadata(metadata)
                    }

                    // No placeholder is used, so controllers keep showing the previous metadata
                    // while the image loads.
                    override fun onPrepareLoad(placeHolderDrawable: android.graphics.drawable.Drawable?) {}
                    // `latest` is left pointing at this failed target. An earlier, slower load for
                    // the same session therefore still fails its identity check and cannot publish
                    // stale data.
                    override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: android.graphics.drawable.Drawable?) {
                        loading.remove(this)
                    }
                }.also { loading.add(it); latest[mediaSession] = it })

        }

        /**
         * The caller's mediaId, title, artist and uri are published unchanged. Only the image URL
         * gets a fallback.
         */
        fun updateMediaSession(
            imageUrl: String,
            mediaId: String,
            title: String,
            artist: String,
            uri: String,
            mediaSession: MediaSessionCompat
        ) {
            // Only a zero-length string switches to the default image. Any other value, including
            // whitespace, is passed to Picasso as given.
            val finalImageUrl: String = if (imageUrl.isEmpty()) {
                "https://www.bluebird-radio.example/Images/Home/Station1_HeaderButton.png"
            } else {
                imageUrl
            }

            // `.also` runs while the argument to into() is being built. Both collections therefore
            // hold the target before into() starts, and any callback made during that call finds
            // itself as the latest.
            Picasso.get()
                .load(finalImageUrl)
                .into(object : com.squareup.picasso.Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        loading.remove(this)
                        // `latest` is shared with setFixedMediaSession. A pending fixed-station
                        // load and this load supersede each other for the same session.
                        if (latest[mediaSession] !== this) return
                        val metadata = MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                            .build()

                        mediaSession.setMetadata(metadata)
                    }

                    // Unlike the fixed-station path, a failure here is logged, and the session
                    // keeps its previous metadata.
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        loading.remove(this)
                        Log.e("Firebase-Client", "Failed to load image: ${e?.message}")
                    }

                    // No placeholder is shown during the load.
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                    }
                }.also { loading.add(it); latest[mediaSession] = it })
        }

        /**
         * The position is reset to 0 and the speed is 1f. The same play-or-pause actions are
         * advertised as in the paused and playing states, so controllers always offer both
         * buttons.
         */
        fun setPlaybackStateNone(mediaSession: MediaSessionCompat) {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(
                        PlaybackStateCompat.STATE_NONE,
                        0,
                        1f
                    )
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                    )
                    .build()
            )
        }

        /**
         * This is identical to the other two states apart from STATE_PAUSED. The position is
         * reported as 0, not the real stream offset.
         */
        fun setPlaybackStatePaused(mediaSession: MediaSessionCompat) {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(
                        PlaybackStateCompat.STATE_PAUSED,
                        0,
                        1f
                    )
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                    )
                    .build()
            )
        }

        /**
         * With speed 1f and position 0 stamped at call time, controllers that extrapolate will
         * count the position up from this moment.
         */
        fun setPlaybackStateStarted(mediaSession: MediaSessionCompat) {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(
                        PlaybackStateCompat.STATE_PLAYING,
                        0,
                        1f
                    )
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                    )
                    .build()
            )
        }
    }
}
