/*
 * Plays a live audio stream in a foreground service, optionally preceded by a one-off pre-roll
 * clip. onCreate reads the stream URL and pre-roll flag from default shared preferences. It builds
 * an ExoPlayer over a cache-backed progressive source, takes a partial wake lock and a Wi-Fi lock,
 * and wires a PlayerNotificationManager and a MediaSessionCompat to the player. With the flag set,
 * the stream is prepared but held paused while getPreRoll fetches clip metadata, downloadPreview
 * saves the clip to private storage when it is not already there, and playPreview plays it through
 * a MediaPlayer. The clip's completion, or a failure in that chain, resumes the stream and
 * restores the play/pause buttons. While the clip plays, onStartCommand and the notification
 * listener act on mp, keyed by preRollPlaying; otherwise they act on the ExoPlayer.
 */
package za.co.solrovel.ofm.MediaPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

/**
 * Clients either bind for a PlayerServiceBinder or start it with action intents. onStartCommand
 * returns START_STICKY, so after the system kills it a restart reruns onCreate with whatever the
 * preferences hold at that time.
 */
public class AudioPlayerService extends Service {

    /**
     * An inner, non-static binder that reads the service's fields directly, so it only works while
     * this service instance is alive. The token it returns belongs to whichever session
     * mediaSession holds at call time; a fallback path that rebuilds the player replaces that
     * session.
     */
    public class PlayerServiceBinder extends Binder {

        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }

        /**
         * Detaching the player cancels the notification, and its listener broadcasts the stop
         * action and calls stopSelf as well. The extra stopSelf here stops the service even if
         * that callback does not run.
         */
        public void stopAudio() {
            playerNotificationManager.setPlayer(null);
            stopSelf();
        }
    }


    /**
     * Read once in onCreate and reused by each path that rebuilds the player, so a preference
     * change made while the service runs has no effect until it is recreated.
     */
    private String streamUrl = "";
    /**
     * Created only by getPreRoll and used only for the clip download. It stays null when no
     * pre-roll is requested, which is why onDestroy checks it before cancelling.
     */
    private RequestQueue mRequestQueue;
    /**
     * Besides gating the pre-roll, this picks the notification title and icon and the session
     * description. It is never cleared after onCreate, so the pre-roll branding stays for the
     * whole run, even after the clip ends.
     */
    private boolean shouldPlayPreRoll = false;
    /**
     * Set true only after the MediaPlayer has started. While true, onStartCommand and the
     * notification-cancel listener act on mp instead of the stream.
     */
    private boolean preRollPlaying=false;
    /**
     * Filled from the metadata response and sent by preRollComplete. It keeps -1 if no metadata
     * was parsed.
     */
    private int preRollId=-1;

    /**
     * Used both to create the notification channel and to build the notification manager, so the
     * two must match or the notification would post to a channel that does not exist.
     */
    public static final String PLAYBACK_CHANNEL_ID = "ofm_playback_channel";
    /**
     * onNotificationPosted passes this id to startForeground, tying the foreground state to the
     * playback notification.
     */
    public static final int PLAYBACK_NOTIFICATION_ID = 1;
    public static final String MEDIA_SESSION_TAG = "audio_ofm";

    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager playerNotificationManager;
    /**
     * Held from onCreate to onDestroy so the Wi-Fi radio keeps streaming with the screen off.
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * Set to null only by onDestroy. The fallback branches test for null and rebuild the whole
     * player, session and connector when they find it.
     */
    private ExoPlayer player;
    /**
     * Non-null only from playPreview until the clip completes, the notification is cancelled, or
     * onDestroy releases it.
     */
    private MediaPlayer mp;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;


    @Override
    public void onCreate() {
        // The order matters here. streamUrl must be read before the media source is built, and the
        // stream is prepared before the pre-roll decision so it buffers while the clip plays.
        super.onCreate();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        streamUrl = shared.getString("za.co.solrovel.ofm.PLAYINGSTREAM_URL", "");
        // Both keys must be written by the caller before it starts the service; a missing URL key
        // yields the empty default.
        shouldPlayPreRoll = shared.getBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", false);

        player = new ExoPlayer.Builder(this)
                .setTrackSelector(new DefaultTrackSelector(getApplicationContext()))
                .build();


        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // A partial wake lock keeps the CPU running with the screen off. It is taken without a
        // timeout and released only in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OFM:LIVESTREAMWAKELOCK");

        wakeLock.acquire();


        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active so the stream is not cut when the device
        // idles.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LIVESTREAMWIFILOCK");

        mWifiLock.acquire();

        DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory();
        // Reads go through the shared cache from DownloadUtil and fall back to plain HTTP.
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error switch the rest of the read to the
        // upstream source instead of failing playback.
        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                .setCache(DownloadUtil.getCache(this))
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);


        // A concatenating source holding a single item. The queue navigator therefore only ever
        // describes one window.
        ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();

        mediaSource.addMediaSource(
                new ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(
                        MediaItem.fromUri(Uri.parse(streamUrl))
                )
        );

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();

        // Passing true lets ExoPlayer request audio focus itself and pause or duck when another
        // app takes focus.
        player.setAudioAttributes(audioAttributes, true);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The overload taking RECEIVER_NOT_EXPORTED exists only from API 33, so older releases
        // register with the plain overload.
        if(android.os.Build.VERSION.SDK_INT>=33){

            registerReceiver(becomingNoisyReceiver, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY),RECEIVER_NOT_EXPORTED);
        }else{

            registerReceiver(becomingNoisyReceiver, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }



        player.setMediaSource(mediaSource);
        // prepare starts buffering whatever playWhenReady is, so the stream is ready the moment
        // the pre-roll path sets it playing.
        player.prepare();


        // With a pre-roll the stream stays paused; only getPreRoll's callbacks, the clip's
        // completion or a failure in that chain set it playing.
        if (shouldPlayPreRoll) {
            player.setPlayWhenReady(false);
            getPreRoll();
        } else {
            player.setPlayWhenReady(true);

        }


        CharSequence name = "OFM AUDIO";
        String description = "This is channel 2";
        int importance = NotificationManager.IMPORTANCE_LOW;
        // IMPORTANCE_LOW posts the ongoing playback notification without sound.
        NotificationChannel channel = new NotificationChannel(PLAYBACK_CHANNEL_ID, name, importance);
        channel.setDescription(description);



        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        playerNotificationManager = new PlayerNotificationManager.Builder(this, PLAYBACK_NOTIFICATION_ID,
                PLAYBACK_CHANNEL_ID)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {

                        if (preRollPlaying) {
                            if (mp != null) {
                                mp.stop();
                                mp.release();
                            }
                            mp = null;
                            preRollPlaying = false;
                        }

                        Intent intent = new Intent();
                        intent.setAction("za.co.solrovel.LISTENLIVE_STOP");
                        // Naming the package limits the broadcast to this app's own receivers.
                        intent.setPackage("za.co.solrovel.ofm");
                        sendBroadcast(intent);

                        stopSelf();


                    }


                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // Called on each post or update, which keeps the service in the foreground
                        // for as long as the notification is shown.
                        startForeground(notificationId, notification);
                    }
                })
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {


                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        return shouldPlayPreRoll ? "OFM THE SOUND OF YOUR LIVE" : "STASIE2";
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        return null;
                    }

                    @Nullable
                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        return null;
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

                        // Both icons are read as BitmapDrawable; a resource that is not a bitmap
                        // drawable would fail the cast.
                        if (shouldPlayPreRoll)
                            return ((BitmapDrawable) getResources().getDrawable(R.drawable.ofmplaystoreicon512)).getBitmap();
                        else
                            return ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_stasie2)).getBitmap();

                    }
                })
                .build();

        if (shouldPlayPreRoll) {
            // The buttons stay hidden during the pre-roll, so the user cannot start the stream
            // over the clip. Each completion or failure path turns them back on.
            playerNotificationManager.setUsePlayPauseActions(false);
        } else {
            playerNotificationManager.setUsePlayPauseActions(true);
        }
        playerNotificationManager.setUseStopAction(true);

        // Attaching the player makes the manager post the notification, which triggers
        // onNotificationPosted and startForeground.
        playerNotificationManager.setPlayer(player);


        mediaSession = new MediaSessionCompat(this, MEDIA_SESSION_TAG);
        mediaSession.setActive(true);

        // The notification gets the session token so system media controls and the lock screen tie
        // it to this session.
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {


                return getStreamDescription();

            }


        });

        mediaSessionConnector.setPlayer(player);


    }

    /**
     * Fetches clip metadata on the shared AppController queue under a tag that onDestroy cancels.
     * For a clipUrl ending in clips/My Ad.mp3, encodedUrl gets My%20Ad.mp3 for the download, while
     * fileName is the last path segment, My Ad.mp3, with the space kept for the local file.
     */
    private void getPreRoll() {

        // A separate queue for the download, so onDestroy can cancel it by tag without touching
        // the shared queue.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack());

        JsonObjectRequest jsonObject = new JsonObjectRequest(Request.Method.GET, "http://api.station.example/api/preroll/getpreroll", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    // getInt and getString throw JSONException when a field is missing, which
                    // sends control to the catch below.
                    preRollId=response.getInt("preRollId");

                    String previewsUrl=response.getString("clipUrl").replace("http://station.example","http://www.station.example");

                    // Only spaces are encoded; other characters that would need escaping in a URL
                    // pass through unchanged.
                    String encodedUrl = previewsUrl.replace(" ","%20");
                    String previewUrl[] = previewsUrl.split("/");
                    String fileName = previewUrl[previewUrl.length - 1];

                    // An earlier download with the same file name is played as is, without
                    // fetching again.
                    if(fileExistance(fileName)){
                        playPreview(fileName);

                    }else{

                        downloadPreview(encodedUrl,fileName);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Without a clip the stream goes on, as when the request fails.
                    playerNotificationManager.setUsePlayPauseActions(true);
                    player.setPlayWhenReady(true);
                }
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {

                playerNotificationManager.setUsePlayPauseActions(true);


                if (player!=null)
                    player.setPlayWhenReady(true);
                else {
                    Log.d("STREAM", "isNull");
                    player = new ExoPlayer.Builder(getApplicationContext())
                            .setTrackSelector(new DefaultTrackSelector(getApplicationContext()))
                            .build();

                    DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(getApplicationContext(), "OFM");
                    CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                            .setCache(DownloadUtil.getCache(getApplicationContext()))
                            .setUpstreamDataSourceFactory(upstreamFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);


                    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();

                    mediaSource.addMediaSource(
                            new ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(
                                    MediaItem.fromUri(Uri.parse(streamUrl))
                            )
                    );

                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.CONTENT_TYPE_MUSIC)
                            .build();

                    player.setAudioAttributes(audioAttributes, true);


                    player.setMediaSource(mediaSource);
                    player.prepare();


                    player.setPlayWhenReady(true);

                    playerNotificationManager.setPlayer(player);
                    playerNotificationManager.setUsePlayPauseActions(true);


                    mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
                    mediaSession.setActive(true);

                    playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

                    mediaSessionConnector = new MediaSessionConnector(mediaSession);
                    mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

                        @Override
                        public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {


                            return getStreamDescription();

                        }


                    });

                    mediaSessionConnector.setPlayer(player);


                }


            }
        });

        // With a 20000 ms timeout, one retry and a 1.0 multiplier, Volley allows 20 s for the
        // first attempt and 40 s for the second, so up to about 60 s can pass before the error
        // listener runs.
        jsonObject.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObject, "l_json_preroll");

    }

    /**
     * Downloads the clip bytes on mRequestQueue, which getPreRoll created just before calling
     * this. The bytes are written to private storage under fileName and then played. A null body
     * does nothing further.
     */
    private void downloadPreview(String url, final String fileName){
        InputStreamVolleyRequest streamVolleyRequest = new InputStreamVolleyRequest(Request.Method.GET,url, new Response.Listener<byte[]>() {

            @Override
            public void onResponse(byte[] response) {
                if (response!=null) {
                    try {

                        FileOutputStream outputStream;
                        // MODE_PRIVATE replaces any existing file of that name in the app's files
                        // directory, the same place fileExistance and playPreview look.
                        outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                        outputStream.write(response);
                        outputStream.close();


                        playPreview(fileName);

                    } catch (Exception e) {
                        // playPreview catches its own errors, so failures reaching here come
                        // mainly from writing the file. In that case the clip is skipped and the
                        // stream resumes.
                        preRollPlaying=false;
                    playerNotificationManager.setUsePlayPauseActions(true);


                    if (player!=null)
                        player.setPlayWhenReady(true);
                    else {
                        Log.d("STREAM", "isNull");
                        player = new ExoPlayer.Builder(getApplicationContext())
                                .setTrackSelector(new DefaultTrackSelector(getApplicationContext()))
                                .build();

                        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(getApplicationContext(), "OFM");
                        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                                .setCache(DownloadUtil.getCache(getApplicationContext()))
                                .setUpstreamDataSourceFactory(upstreamFactory)
                                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);


                        ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();

                        mediaSource.addMediaSource(
                                new ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(
                                        MediaItem.fromUri(Uri.parse(streamUrl))
                                )
                        );

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.CONTENT_TYPE_MUSIC)
                                .build();

                        player.setAudioAttributes(audioAttributes, true);


                        player.setMediaSource(mediaSource);
                        player.prepare();


                        player.setPlayWhenReady(true);

                        playerNotificationManager.setPlayer(player);
                        playerNotificationManager.setUsePlayPauseActions(true);


                        mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
                        mediaSession.setActive(true);

                        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

                        mediaSessionConnector = new MediaSessionConnector(mediaSession);
                        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

                            @Override
                            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {


                                return getStreamDescription();

                            }


                        });

                        mediaSessionConnector.setPlayer(player);


                    }

                        
                        Log.d("OFM PREROLL", "COMPLETED");
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                preRollPlaying=false;
                playerNotificationManager.setUsePlayPauseActions(true);


                if (player!=null)
                    player.setPlayWhenReady(true);
                else {
                    Log.d("STREAM", "isNull");
                    player = new ExoPlayer.Builder(getApplicationContext())
                            .setTrackSelector(new DefaultTrackSelector(getApplicationContext()))
                            .build();

                    DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(getApplicationContext(), "OFM");
                    CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                            .setCache(DownloadUtil.getCache(getApplicationContext()))
                            .setUpstreamDataSourceFactory(upstreamFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);


                    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();

                    mediaSource.addMediaSource(
                            new ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(
                                    MediaItem.fromUri(Uri.parse(streamUrl))
                            )
                    );

                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.CONTENT_TYPE_MUSIC)
                            .build();

                    player.setAudioAttributes(audioAttributes, true);


                    player.setMediaSource(mediaSource);
                    player.prepare();


                    player.setPlayWhenReady(true);

                    playerNotificationManager.setPlayer(player);
                    playerNotificationManager.setUsePlayPauseActions(true);


                    mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
                    mediaSession.setActive(true);

                    playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

                    mediaSessionConnector = new MediaSessionConnector(mediaSession);
                    mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

                        @Override
                        public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {


                            return getStreamDescription();

                        }


                    });

                    mediaSessionConnector.setPlayer(player);


                }

                Log.d("OFM PREROLL", "COMPLETED");
                error.printStackTrace();
            }

        },null);

        // onDestroy cancels by this tag, so a download still in flight never calls back into a
        // destroyed service.
        streamVolleyRequest.setTag("REQ_PREVIEW");

        mRequestQueue.add(streamVolleyRequest);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions from MusicIntentReceiver: media buttons, headphones unplugged, notification buttons.
        // While the pre-roll clip plays they act on the clip, whose completion starts the stream.
        String action = intent == null ? null : intent.getAction();
        // Both conditions are needed because mp can be cleared while preRollPlaying is still true.
        boolean clip = preRollPlaying && mp != null;
        if ("za.co.solrovel.ofm.action.TOGGLE_PLAYBACK".equals(action)) {
            action = (clip ? mp.isPlaying() : player.getPlayWhenReady())
                    ? "za.co.solrovel.ofm.action.PAUSE" : "za.co.solrovel.ofm.action.PLAY";
        }
        if ("za.co.solrovel.ofm.action.PLAY".equals(action)) {
            if (clip) mp.start(); else player.setPlayWhenReady(true);
        } else if ("za.co.solrovel.ofm.action.PAUSE".equals(action)) {
            if (clip) mp.pause(); else player.setPlayWhenReady(false);
        } else if ("za.co.solrovel.ofm.action.STOP".equals(action)) {
            // Detaching the player cancels the notification, whose listener stops the clip, tells
            // the app and stops the service, as the notification's own stop does.
            playerNotificationManager.setPlayer(null);
        }


        // START_STICKY asks the system to recreate the service after it is killed; it is then
        // restarted with a null intent, which the null check above handles.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but they all reach the same service fields.
        return new PlayerServiceBinder();
    }

    private void loadBitMap(String bitmapUrl, PlayerNotificationManager.BitmapCallback callback) {


    }


    /**
     * A Volley request that hands back the raw response bytes. setShouldCache(false) keeps Volley
     * from storing them, and the cache entry parsed from the headers only feeds Response.success.
     */
    class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        /**
         * Volley reads these through getParams only when building a body, such as for POST or PUT.
         * downloadPreview passes null and uses GET.
         */
        private Map<String, String> mParams;

        // headers of the last received response
        public Map<String, String> responseHeaders ;

        public InputStreamVolleyRequest(int method, String mUrl ,Response.Listener<byte[]> listener,
                                        Response.ErrorListener errorListener, HashMap<String, String> params) {

            super(method, mUrl, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams=params;
        }

        @Override
        protected Map<String, String> getParams()
                throws com.android.volley.AuthFailureError {
            return mParams;
        };

        @Override
        protected void deliverResponse(byte[] response) {

            // Volley delivers on the main thread by default, so the listener can touch the players
            // and the notification directly.
            mListener.onResponse(response);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

            //Initialise local responseHeaders map with response headers received
            responseHeaders = response.headers;

            //Pass the response data here
            return Response.success( response.data, HttpHeaderParser.parseCacheHeaders(response));

        }
    }

    /**
     * getFileStreamPath points into the app's private files directory, where openFileOutput wrote
     * the clip, so the two name the same file.
     */
    public boolean fileExistance(String fileName){
        File file = getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * Reports a played clip with preRollId in the query string of a bodyless POST. Its outcome is
     * only logged and never affects playback.
     */
    private void preRollComplete(){


        String url = "http://api.station.example/api/preroll/LogListenLivePreRoll?id="+preRollId+"&platform=Android";
        Log.d("SUBMIT",url);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("SUBMIT", "Success "+response);

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("SUBMIT", "Failed "+error.getLocalizedMessage());
                    }
                });

        // A 60000 ms timeout with one retry and a 1.0 multiplier gives 60 s and then 120 s, so up
        // to about three minutes before the failure is logged.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        AppController.getInstance().addToRequestQueue(sr,
                "tag_prerollcomplete");

    }

    /**
     * prepare runs synchronously, which is acceptable here because the data source is a local
     * file. preRollPlaying is set only once start succeeds, so a failing file leaves the routing
     * on the stream.
     */
    public void playPreview(final String previewfileName) {
        mp = new MediaPlayer();

        File file = getFileStreamPath(previewfileName);

        try {
            mp.setDataSource(file.getPath());
            mp.prepare();
            mp.start();
            preRollPlaying=true;

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer completedPlayer) {

                    if (mp != null) {
                        mp.release();
                    }
                    mp = null;
                    // preRollComplete only queues a request, so calling it before the state reset
                    // does not delay the stream.
                    preRollComplete();
                    preRollPlaying=false;

                    playerNotificationManager.setUsePlayPauseActions(true);


                    if (player!=null)
                        player.setPlayWhenReady(true);
                    else {
                        Log.d("STREAM", "isNull");
                        player = new ExoPlayer.Builder(getApplicationContext())
                                .setTrackSelector(new DefaultTrackSelector(getApplicationContext()))
                                .build();

                        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(getApplicationContext(), "OFM");
                        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                                .setCache(DownloadUtil.getCache(getApplicationContext()))
                                .setUpstreamDataSourceFactory(upstreamFactory)
                                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);


                        ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();

                        mediaSource.addMediaSource(
                                new ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(
                                        MediaItem.fromUri(Uri.parse(streamUrl))
                                )
                        );

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.CONTENT_TYPE_MUSIC)
                                .build();

                        player.setAudioAttributes(audioAttributes, true);


                        player.setMediaSource(mediaSource);
                        player.prepare();


                        player.setPlayWhenReady(true);

                        playerNotificationManager.setPlayer(player);
                        playerNotificationManager.setUsePlayPauseActions(true);


                        mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
                        mediaSession.setActive(true);

                        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

                        mediaSessionConnector = new MediaSessionConnector(mediaSession);
                        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {

                            @Override
                            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {


                                return getStreamDescription();

                            }


                        });

                        mediaSessionConnector.setPlayer(player);


                    }


                    Log.d("OFM PREROLL", "COMPLETED");

                }
            });
        } catch (Exception e) {
            // Any error in setting up or starting the clip skips it and plays the stream straight
            // away.
            e.printStackTrace();

            preRollPlaying=false;

            player.setPlayWhenReady(true);
            playerNotificationManager.setUsePlayPauseActions(true);


        }
    }

    @Override
    public void onDestroy() {

        // A pre-roll reply or clip ending after this would build a player for a service that is
        // gone, so they are cancelled and the clip released.
        AppController.getInstance().getRequestQueue().cancelAll("l_json_preroll");
        if (mRequestQueue != null) mRequestQueue.cancelAll("REQ_PREVIEW");
        if (mp != null) {
            mp.release();
            mp = null;
        }

        // The wake lock was taken without a timeout in onCreate, so it is still held here.
        wakeLock.release();

        if (mWifiLock.isHeld())
            mWifiLock.release();


        // The session is released before its connector drops the player. After this the binder's
        // token refers to a released session.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);
        playerNotificationManager.setPlayer(null);
        player.release();
        player = null;

        // onCreate registers the receiver on every API level, so this call always matches a
        // registration.
        unregisterReceiver(becomingNoisyReceiver);

        super.onDestroy();

    }

    /**
     * Supplies the single queue entry the navigator reports to media controllers. Both branches
     * share media id "1" and put the same icon in album art and display icon. They differ only in
     * title, artist and image, chosen by shouldPlayPreRoll.
     */
    public MediaDescriptionCompat getStreamDescription() {

        if (shouldPlayPreRoll) {

            Bundle extras = new Bundle();

            Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ofmplaystoreicon512)).getBitmap();

            extras.putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE, "OFM");
            extras.putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST, "#WeLoveYourMusic");
            extras.putParcelable(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon);
            extras.putParcelable(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, largeIcon);

            // An empty description keeps controllers from showing subtitle text beyond the title
            // and artist extras.
            return new MediaDescriptionCompat.Builder()
                    .setMediaId("1")
                    .setIconBitmap(largeIcon)
                    .setTitle("OFM")
                    .setDescription("")
                    .setExtras(extras)
                    .build();


        } else {

            Bundle extras = new Bundle();

            Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_stasie2)).getBitmap();

            extras.putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE, "STASIE2");
            extras.putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST, "24/7 AFRIKAANSE MUSIEK");
            extras.putParcelable(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon);
            extras.putParcelable(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, largeIcon);

            return new MediaDescriptionCompat.Builder()
                    .setMediaId("1")
                    .setIconBitmap(largeIcon)
                    .setTitle("STASIE2")
                    .setDescription("")
                    .setExtras(extras)
                    .build();
        }
    }


    /**
     * Fires when audio is about to move to the speaker, such as when headphones are unplugged. It
     * pauses only the stream, never the pre-roll clip.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // player is non-null here because onDestroy unregisters this receiver before the
                // service ends; the release and null assignment just before that happen on the
                // same main thread that delivers this callback.
                player.setPlayWhenReady(false);
            }
        }
    };

}
