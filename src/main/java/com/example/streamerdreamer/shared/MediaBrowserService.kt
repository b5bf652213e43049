/*
 * Runs an Android media browser service that gives car and other media clients a browse tree of
 * three fixed radio streams, plus podcast and catch-up channels and episodes fetched over
 * Retrofit, and plays what they pick through a media session. onLoadChildren answers from
 * tabItemsMap when it holds the parent id; otherwise it builds the lists, detaching the result and
 * sending it once the asynchronous fetches finish. The fetch methods store responses in shared
 * lateinit fields and episode maps that both the browse code and the play callback read. The
 * session callback turns a media id into a stream URI after requesting audio focus, then prepares,
 * resumes or pauses the player by comparing that URI with currentPlayingUri. A Firestore snapshot
 * listener keeps the now-playing metadata current only while the live stream is chosen, and
 * onCreate must run first, since it sets up the session and audio manager every callback uses.
 */
package com.example.streamerdreamer.shared

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat

import co.za.solrovel.shared.helper.ApiHelper
import co.za.solrovel.shared.helper.AppConstants
import co.za.solrovel.shared.helper.ApiHelper.CatchUpDetail
import co.za.solrovel.shared.helper.ApiHelper.CatchUpEpisodesResponse
import co.za.solrovel.shared.helper.ApiHelper.Data
import co.za.solrovel.shared.helper.ApiHelper.ListnCatchUpResponse
import co.za.solrovel.shared.helper.ApiHelper.ListnPodcastsResponse
import co.za.solrovel.shared.helper.ApiHelper.PodcastDetail
import co.za.solrovel.shared.helper.ApiHelper.PodcastEpisodesResponse
import co.za.solrovel.shared.helper.CarAppHelperMethods
import co.za.solrovel.shared.helper.mediaSessionHelperMethods
import co.za.solrovel.shared.helper.playerHelperMethods

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import retrofit2.Call
import retrofit2.Response

class MediaBrowserService : MediaBrowserServiceCompat() {

    /**
     * Source of ameApiService, whose calls the four fetch methods enqueue.
     */
    private val apiHelper = ApiHelper()
    /**
     * URI last handed to preparePlayer; empty until the first play request, which forces a
     * prepare. onPlay compares it with the live stream URI to decide whether to restart the
     * now-playing listener.
     */
    private var currentPlayingUri = ""
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var audioManager: AudioManager
    /**
     * Result of the latest focus request; the focus listener reads it before resuming.
     */
    private var focusGranted = false
    /**
     * Registration of the Firestore now-playing listener, or null when none is attached; removing
     * it is what stops the updates.
     */
    private var listenLiveListener: ListenerRegistration? = null

    /**
     * A lambda, so this inside it is the service, which serves as the Context for the player
     * helpers. It is registered only by requestAudioFocus, which runs after onCreate has set
     * mediaSession.
     */
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Every loss, short or permanent, pauses only the player and leaves the session
                // state as it was, so a session still marked playing can be resumed on gain.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS -> playerHelperMethods.pausePlayer(this)

                // Resumes only what a loss paused; a pause by the user keeps the session paused.
                AudioManager.AUDIOFOCUS_GAIN ->
                    if (focusGranted && mediaSession.controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING)
                        playerHelperMethods.startPlayer(this)
            }
        }

    override fun onCreate() {
        super.onCreate()
        // The callback property is declared further down, but as a class property it is already
        // set when onCreate runs after construction.
        mediaSession = MediaSessionCompat(this, "MediaBrowserService").apply {
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            setCallback(mediaSessionCallback)
            // Inside apply, the right-hand sessionToken is the session's own token; handing it to
            // the service lets browser clients connect to this session.
            this@MediaBrowserService.sessionToken = sessionToken
            isActive = true
        }
        // Starts clients from a known no-playback state before anything is chosen.
        mediaSessionHelperMethods.setPlaybackStateNone(mediaSession)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Raises the music stream to its maximum on each service creation; flag 0 shows no volume
        // UI and plays no sound.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            0
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Tears down in order: stop Firestore updates, release focus, then release the session before
     * the base class finishes.
     */
    override fun onDestroy() {
        listenLiveListener?.remove()
        abandonAudioFocus()
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * Every client, whatever its package or uid, gets the same root id and no extras;
     * onLoadChildren then sees root_id as a parent id that matches no prefix.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot("root_id", null)

    /**
     * Channel lists and the latest episode page, each set only by its fetch callback; until then
     * isInitialized is false, which each reader checks first.
     */
    internal lateinit var catchUpResponse: ListnCatchUpResponse
    private lateinit var podcastResponse: ListnPodcastsResponse
    private lateinit var catchUpEpisodesResponse: CatchUpEpisodesResponse
    private lateinit var podcastEpisodesResponse: PodcastEpisodesResponse
    /**
     * Parent id to child list, consulted before any fetch. Nothing in this class writes it except
     * by handing it to createTabMediaItems.
     */
    val tabItemsMap = mutableMapOf<String, List<MediaItem>>()
    // Every fetched channel's episodes by id, for a play request from any list the car shows.
    private val catchUpEpisodes = mutableMapOf<String, ApiHelper.Episode>()
    /**
     * Podcast counterpart of catchUpEpisodes, keyed by episode id; entries accumulate across
     * channels and a later fetch of the same id overwrites.
     */
    private val podcastEpisodes = mutableMapOf<String, ApiHelper.PodcastEpisode>()

    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaItem>>
    ) {
        // A cached parent id wins over the prefix branches, so a cached podcast_ or catchup_ id is
        // not fetched again.
        when {
            // Return cached items if available
            tabItemsMap.containsKey(parentId) -> {
                // Sends a copy, so whoever gets the list can't change the cached one.
                result.sendResult(tabItemsMap[parentId]?.toMutableList())
            }
            // Handle podcast episodes if parentId starts with "podcast_"
            parentId.startsWith("podcast_") -> {
                // The result is sent from the fetch callback after this method returns, which the
                // library allows only after detach. The channel id is the text after the first
                // underscore: "podcast_42" gives 42, "podcast_42_x" also 42, and "podcast_" alone
                // gives an empty string that makes toInt throw.
                result.detach()

                // Extract the channel ID from the parentId
                val channelId = parentId.split('_')[1].toInt()

                val podcastEpisodeItems = mutableListOf<MediaItem>()

                // The callback reads the shared podcastEpisodesResponse field rather than a value
                // passed in, so it sees whatever that fetch stored, including the empty list its
                // error and failure paths set.
                fetchPodcastEpisodes(channelId) {
                    if (::podcastEpisodesResponse.isInitialized) {
                        if (podcastEpisodesResponse.podcastepisodelist.isNotEmpty()) {
                            podcastEpisodesResponse.podcastepisodelist.forEach { episode ->
                                podcastEpisodeItems.add(
                                    CarAppHelperMethods.createEpisodeMediaItem(
                                        episode.id,
                                        episode.title,
                                        episode.subtitle,
                                        episode.episodeURL,
                                        episode.imageurl,
                                        AppConstants.PodcastPrefix
                                    )
                                )
                            }
                        }
                    }
                    // Sent even when empty, so the client is not left waiting for a result.
                    result.sendResult(podcastEpisodeItems)
                }
            }
            // Handle catchup episodes if parentId starts with "catchup_"
            parentId.startsWith("catchup_") -> {
                result.detach()

                // Extract the channel ID from the parentId
                val channelId = parentId.split('_')[1].toInt()

                val catchUpEpisodeItems = mutableListOf<MediaItem>()

                // Same flow as the podcast branch, with the catch-up episode list and prefix.
                fetchCatchUpEpisodes(channelId) {
                    if (::catchUpEpisodesResponse.isInitialized) {
                        if (catchUpEpisodesResponse.episodelist.isNotEmpty()) {
                            catchUpEpisodesResponse.episodelist.forEach { episode ->
                                catchUpEpisodeItems.add(
                                    CarAppHelperMethods.createEpisodeMediaItem(
                                        episode.id,
                                        episode.title,
                                        episode.subtitle,
                                        episode.episodeURL,
                                        episode.imageurl,
                                        AppConstants.CatchUpPrefix
                                    )
                                )
                            }
                        }
                    }
                    result.sendResult(catchUpEpisodeItems)
                }
            }
            // Handle other tabs if no cache is found
            else -> {
                // Root or any other unmatched parent id: builds the three lists that
                // createTabMediaItems turns into tabs.
                val radioItems = mutableListOf<MediaItem>()
                val podcastItems = mutableListOf<MediaItem>()
                val catchUpItems = mutableListOf<MediaItem>()

                // The three stations are built each time, whatever the fetches return.
                radioItems.add(
                    CarAppHelperMethods.createStreamMediaItem(
                        AppConstants.ofmMediaId,
                        "Harbourline Listen Live",
                        "",
                        AppConstants.ListenLive,
                        this@MediaBrowserService
                    )
                )
                radioItems.add(
                    CarAppHelperMethods.createStreamMediaItem(
                        AppConstants.stasie2MediaId,
                        "Harbourline Stasie 2",
                        "",
                        AppConstants.Stasie2,
                        this@MediaBrowserService
                    )
                )
                radioItems.add(
                    CarAppHelperMethods.createStreamMediaItem(
                        AppConstants.extraMediaId,
                        "Harbourline Extra",
                        "The Music Man",
                        AppConstants.OFMExtra,
                        this@MediaBrowserService
                    )
                )

                // Cached channel lists count only when both are present and non-empty; if either
                // is missing, both are fetched again.
                val podcastsLoaded = ::podcastResponse.isInitialized && podcastResponse.data.channelList.isNotEmpty()
                val catchUpLoaded = ::catchUpResponse.isInitialized && catchUpResponse.catchUpRadioList.isNotEmpty()

                // Both lists ready: the result is sent synchronously with no detach.
                if (podcastsLoaded && catchUpLoaded) {
                    podcastResponse.data.channelList.forEach {
                        podcastItems.add(
                            CarAppHelperMethods.createAmeTabMediaItem(
                                it.channelid.toString(),
                                it.title,
                                it.subtitle,
                                it.channelurl,
                                it.imageurl,
                                AppConstants.PodcastPrefix
                            )
                        )
                    }

                    catchUpResponse.catchUpRadioList.forEach {
                        catchUpItems.add(
                            CarAppHelperMethods.createAmeTabMediaItem(
                                it.channelid.toString(),
                                it.title,
                                it.subtitle,
                                it.episodeURL,
                                it.imageurl,
                                AppConstants.CatchUpPrefix
                            )
                        )
                    }

                    result.sendResult(
                        CarAppHelperMethods.createTabMediaItems(
                            radioItems,
                            podcastItems,
                            catchUpItems,
                            tabItemsMap
                        )
                    )
                } else {
                    // Podcasts first, then catch-up inside its callback, so the result goes out
                    // only after both have finished. A failed fetch leaves its field as before, or
                    // uninitialized, and its list may stay empty.
                    result.detach()

                    fetchPodcasts {
                        if (::podcastResponse.isInitialized) {
                            if (podcastResponse.data.channelList.isNotEmpty()) {
                                podcastResponse.data.channelList.forEach {
                                    podcastItems.add(
                                        CarAppHelperMethods.createAmeTabMediaItem(
                                            it.channelid.toString(),
                                            it.title,
                                            it.subtitle,
                                            it.channelurl,
                                            it.imageurl,
                                            AppConstants.PodcastPrefix
                                        )
                                    )
                                }
                            }
                        }
                        // Runs whatever fetchPodcasts did, since its onComplete fires on success,
                        // error and failure alike.
                        fetchCatchUp {
                            if (::catchUpResponse.isInitialized) {
                                if (catchUpResponse.catchUpRadioList.isNotEmpty()) {
                                    catchUpResponse.catchUpRadioList.forEach {
                                        catchUpItems.add(
                                            CarAppHelperMethods.createAmeTabMediaItem(
                                                it.channelid.toString(),
                                                it.title,
                                                it.subtitle,
                                                it.episodeURL,
                                                it.imageurl,
                                                AppConstants.CatchUpPrefix
                                            )
                                        )
                                    }
                                }
                            }
                            // Example: podcasts fail and catch-up returns two channels, so the
                            // tabs hold three stations, no podcasts and two catch-up channels.
                            result.sendResult(
                                CarAppHelperMethods.createTabMediaItems(
                                    radioItems,
                                    podcastItems,
                                    catchUpItems,
                                    tabItemsMap
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns client transport commands into player calls and session states; attached to the
     * session in onCreate.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)
            // These check the channel lists, not the episode maps that the lookups below use.
            val podcastsLoaded = this@MediaBrowserService::podcastResponse.isInitialized &&
                    podcastResponse.data.channelList.isNotEmpty()
            val catchUpLoaded = this@MediaBrowserService::catchUpResponse.isInitialized &&
                    catchUpResponse.catchUpRadioList.isNotEmpty()

            // Read before this method changes the state, so the comparisons below see the state as
            // it was when the request came.
            val playbackState = mediaSession.controller.playbackState?.state

            // Picking the item that is playing acts as a pause, without touching focus or the
            // listener.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING && mediaId == mediaSession.controller.metadata?.description?.mediaId) {
                // If the same media is requested, pause its playback
                mediaSessionHelperMethods.setPlaybackStatePaused(mediaSession)
                playerHelperMethods.pausePlayer(baseContext)
            } else {
                // Focus comes first; each branch of the when below sets session metadata and
                // yields the URI to play.
                val playableUri = if (requestAudioFocus()) {
                    // If a new media is requested, update its playback
                    mediaSessionHelperMethods.setPlaybackStateStarted(mediaSession)
                    // Only the live stream keeps a now-playing listener; its branch adds it again.
                    removeFirebaseListener()
                    when {
                        // Live stream
                        mediaId == AppConstants.ofmMediaId -> {
                            // Start Firebase "now playing" snapshot listener
                            firebaseClient()
                            AppConstants.ListenLive
                        }
                        // Second and extra stations
                        mediaId == AppConstants.stasie2MediaId || mediaId == AppConstants.extraMediaId -> {
                            // Chooses between the two fixed station URIs; any id reaching here is
                            // one of them.
                            val uri = if (mediaId == AppConstants.stasie2MediaId) {
                                AppConstants.Stasie2
                            } else {
                                AppConstants.OFMExtra
                            }
                            // Create mediasession
                            mediaSessionHelperMethods.setFixedMediaSession(mediaId, mediaSession)
                            uri
                        }
                        // Catchup radio
                        mediaId?.startsWith("catchup_") == true -> {
                            if (catchUpLoaded == true) {
                                // The prefix check guarantees a second part, so this split does
                                // not throw; "catchup_" alone gives an empty key that finds
                                // nothing and falls back to live.
                                val channelId = mediaId.split('_')[1]
                                val episode = catchUpEpisodes[channelId]

                                // Found: the session shows the episode and its URL is played. A
                                // missing episode, or channel lists never loaded, falls back to
                                // the live stream's fixed metadata and URI.
                                if (episode != null) {
                                    mediaSessionHelperMethods.updateMediaSession(
                                        episode.imageurl,
                                        episode.id,
                                        episode.title,
                                        "Harbourline Catch Up",
                                        episode.episodeURL,
                                        mediaSession
                                    )
                                    episode.episodeURL
                                } else {
                                    // Default to live stream in case episode was not found
                                    mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                                    AppConstants.ListenLive
                                }
                            } else {
                                // Default to live stream in case catch up not loaded
                                mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                                AppConstants.ListenLive
                            }
                        }
                        // Podcast
                        mediaId?.startsWith("podcast_") == true -> {
                            // Same lookup as catch-up, against podcastEpisodes.
                            if (podcastsLoaded) {
                                val channelId = mediaId.split('_')[1]
                                val episode = podcastEpisodes[channelId]

                                if (episode != null) {
                                    mediaSessionHelperMethods.updateMediaSession(
                                        episode.imageurl,
                                        episode.id,
                                        episode.title,
                                        "Harbourline Podcast",
                                        episode.episodeURL,
                                        mediaSession
                                    )
                                    episode.episodeURL
                                } else {
                                    // Default to live stream in case episode was not found
                                    mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                                    AppConstants.ListenLive
                                }
                            } else {
                                // Default to live stream in case podcasts not loaded
                                mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                                AppConstants.ListenLive
                            }
                        }
                        // Default
                        else -> {
                            // Default to live stream
                            mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                            // Any other id, including null, plays the live stream.
                            AppConstants.ListenLive
                        }
                    }
                } else {
                    // Without audio focus nothing plays over the app that holds it
                    return
                }

                // Check if a new media item is being played
                if (currentPlayingUri.isEmpty() || playableUri != currentPlayingUri) {
                    // Update the current URI
                    playerHelperMethods.preparePlayer(baseContext, playableUri)
                    playerHelperMethods.startPlayer(baseContext)
                    // Recorded after starting, so the next request that resolves to this URI takes
                    // the resume or pause branches instead.
                    currentPlayingUri = playableUri
                } else if (playbackState == PlaybackStateCompat.STATE_PAUSED) {
                    playerHelperMethods.startPlayer(baseContext)
                    mediaSessionHelperMethods.setPlaybackStateStarted(mediaSession)
                } else {
                    // Same URI while not paused: this pauses, so a request that resolves to the
                    // playing URI toggles it off. Example: live is playing and catchup_5 arrives
                    // before the channels load; it falls back to the live URI, which equals
                    // currentPlayingUri, so playback pauses.
                    mediaSessionHelperMethods.setPlaybackStatePaused(mediaSession)
                    playerHelperMethods.pausePlayer(baseContext)
                }
            }
        }

        // Stops updates and clears the reference, so a later firebaseClient call starts from no
        // listener.
        private fun removeFirebaseListener() {
            listenLiveListener?.remove()
            listenLiveListener = null
        }

        // Pauses but keeps audio focus; only onStop gives it up.
        override fun onPause() {
            super.onPause()
            mediaSessionHelperMethods.setPlaybackStatePaused(mediaSession)
            playerHelperMethods.pausePlayer(baseContext)
            removeFirebaseListener()
        }

        // Resumes the last prepared URI and restarts now-playing updates only when that URI is the
        // live stream.
        override fun onPlay() {
            super.onPlay()
            mediaSessionHelperMethods.setPlaybackStateStarted(mediaSession)
            if (currentPlayingUri == AppConstants.ListenLive) firebaseClient()
            playerHelperMethods.startPlayer(baseContext)
        }

        // Leaves currentPlayingUri in place, so a later request for the same item finds it paused
        // and resumes rather than prepares.
        override fun onStop() {
            super.onStop()
            mediaSessionHelperMethods.setPlaybackStatePaused(mediaSession)
            playerHelperMethods.pausePlayer(baseContext)
            abandonAudioFocus()
            removeFirebaseListener()
        }
    }

    /**
     * Uses the stream-type focus request; only AUDIOFOCUS_REQUEST_GRANTED counts, so any other
     * answer gives false and ends the play request.
     */
    private fun requestAudioFocus(): Boolean {
        focusGranted = audioManager.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return focusGranted
    }

    /**
     * Passes the same listener instance used in requestAudioFocus, which is how the manager
     * matches the request it releases.
     */
    private fun abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusChangeListener)
    }

    /**
     * Firestore calls the listener with the document's current state once attached and again on
     * each change, until the registration is removed.
     */
    private fun firebaseClient() {
        listenLiveListener = FirebaseFirestore.getInstance()
            .collection("ListenLive").document("NowPlaying")
            .addSnapshotListener { snapshot, exception ->
                exception?.let {
                    // After an error the fixed live metadata is set, and the code then still
                    // checks the snapshot below.
                    Log.e("Firebase-Client", "Listener exception: ${it.message}")
                    // Default to live stream in case of an error
                    mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                }
                // A null snapshot or a missing document also falls back to the fixed live
                // metadata.
                if (snapshot == null || !snapshot.exists()) {
                    Log.e("Firebase-Client", "Listener snapshot error")
                    // Default to live stream in case of an error
                    mediaSessionHelperMethods.setFixedMediaSession(AppConstants.ofmMediaId, mediaSession)
                } else {
                    val message = CarAppHelperMethods.getIncomingMessage(snapshot)
                    // If the parsed message is null, each value becomes the text "null", since
                    // toString on a null reference returns that.
                    val imageUrl = message?.ImageUrl.toString()
                    val mediaId = message?.MediaId.toString()
                    val heading = message?.Heading.toString()
                    val subHeading = message?.Subheading.toString()
                    val streamUrl = message?.StreamUrl.toString()

                    // Each document change replaces the session's now-playing metadata with the
                    // message's values.
                    mediaSessionHelperMethods.updateMediaSession(
                        imageUrl,
                        mediaId,
                        heading,
                        subHeading,
                        streamUrl,
                        mediaSession
                    )
                    Log.i("Firebase-Client", message.toString())
                }
            }
    }

    /**
     * Every path calls onComplete once, so the chained browse callback runs. A null body on
     * success stores an empty channel list; an error or failure leaves the field as it was,
     * possibly uninitialized.
     */
    private fun fetchCatchUp(onComplete: () -> Unit) {
        apiHelper.ameApiService.getCatchUpData().enqueue(object :
            retrofit2.Callback<ListnCatchUpResponse> {
            override fun onResponse(call: Call<ListnCatchUpResponse>, response: Response<ListnCatchUpResponse>) {
                if (response.isSuccessful) {
                    catchUpResponse = response.body() ?: ListnCatchUpResponse(0, "", 0, 0, 0, listOf())
                    Log.i("API-Fetch-Log", "Fetched catch up: $catchUpResponse")
                } else {
                    Log.e("API-Fetch-Log", "Error fetching catch up: ${response.message()}")
                }
                onComplete()
            }

            override fun onFailure(call: Call<ListnCatchUpResponse>, t: Throwable) {
                Log.e("API-Fetch-Log", "Failure fetching fetching catch up: ${t.message}")
                onComplete()
            }
        })
    }

    /**
     * The channel id goes with the fixed arguments 1 and 5. Success also adds each episode to
     * catchUpEpisodes by id, where play requests look it up later.
     */
    private fun fetchCatchUpEpisodes(channelId: Int, onComplete: () -> Unit) {
        apiHelper.ameApiService.getCatchUpEpisodes(channelId, 1, 5).enqueue(object :
            retrofit2.Callback<CatchUpEpisodesResponse> {
            override fun onResponse(call: Call<CatchUpEpisodesResponse>, response: Response<CatchUpEpisodesResponse>) {
                if (response.isSuccessful) {
                    catchUpEpisodesResponse = response.body() ?: CatchUpEpisodesResponse(0, "", CatchUpDetail(), 0, listOf())
                    catchUpEpisodesResponse.episodelist.forEach { catchUpEpisodes[it.id] = it }
                    Log.i("API-Fetch-Log", "Fetched catch up episodes: $catchUpEpisodesResponse")
                } else {
                    Log.e("API-Fetch-Log", "Error fetching catch up episodes: ${response.message()}")
                    // An earlier channel's episodes aren't this channel's
                    catchUpEpisodesResponse = CatchUpEpisodesResponse(0, "", CatchUpDetail(), 0, listOf())
                }
                onComplete()
            }

            // Matches the error path: an empty list replaces any earlier channel's, so the browse
            // callback sends nothing stale.
            override fun onFailure(call: Call<CatchUpEpisodesResponse>, t: Throwable) {
                Log.e("API-Fetch-Log", "Failure fetching catch up episodes: ${t.message}")
                catchUpEpisodesResponse = CatchUpEpisodesResponse(0, "", CatchUpDetail(), 0, listOf())
                onComplete()
            }
        })
    }

    /**
     * Same contract as fetchCatchUp: onComplete runs once, and only a successful response changes
     * podcastResponse.
     */
    private fun fetchPodcasts(onComplete: () -> Unit) {
        apiHelper.ameApiService.getPodcastData().enqueue(object :
            retrofit2.Callback<ListnPodcastsResponse> {
            override fun onResponse(call: Call<ListnPodcastsResponse>, response: Response<ListnPodcastsResponse>) {
                if (response.isSuccessful) {
                    podcastResponse = response.body() ?: ListnPodcastsResponse(0, "", 0, Data("",  listOf()))
                    Log.i("API-Fetch-Log", "Fetched podcasts: $podcastResponse")
                } else {
                    Log.e("API-Fetch-Log", "Error fetching podcasts: ${response.message()}")
                }
                onComplete()
            }

            override fun onFailure(call: Call<ListnPodcastsResponse>, t: Throwable) {
                Log.e("API-Fetch-Log", "Failure fetching podcasts: ${t.message}")
                onComplete()
            }
        })
    }

    /**
     * Same flow as fetchCatchUpEpisodes, filling podcastEpisodes and podcastEpisodesResponse
     * instead.
     */
    private fun fetchPodcastEpisodes(channelId: Int, onComplete: () -> Unit) {
        apiHelper.ameApiService.getPodcastEpisodes(channelId, 1, 5).enqueue(object :
            retrofit2.Callback<PodcastEpisodesResponse> {
            override fun onResponse(call: Call<PodcastEpisodesResponse>, response: Response<PodcastEpisodesResponse>) {
                if (response.isSuccessful) {
                    podcastEpisodesResponse = response.body() ?: PodcastEpisodesResponse(0, "", PodcastDetail(), 0, listOf())
                    podcastEpisodesResponse.podcastepisodelist.forEach { podcastEpisodes[it.id] = it }
                    Log.i("API-Fetch-Log", "Fetched podcast episodes: $podcastEpisodesResponse")
                } else {
                    Log.e("API-Fetch-Log", "Error fetching podcast episodes: ${response.message()}")
                    // An earlier channel's episodes aren't this channel's
                    podcastEpisodesResponse = PodcastEpisodesResponse(0, "", PodcastDetail(), 0, listOf())
                }
                onComplete()
            }

            override fun onFailure(call: Call<PodcastEpisodesResponse>, t: Throwable) {
                Log.e("API-Fetch-Log", "Failure fetching podcast episodes: ${t.message}")
                podcastEpisodesResponse = PodcastEpisodesResponse(0, "", PodcastDetail(), 0, listOf())
                onComplete()
            }
        })
    }

}
