/*
 * Acts as a media host against the app's MediaBrowserService inside Robolectric: each test binds
 * to it, connects a MediaBrowserCompat, browses children and sends play or pause through the
 * session callback. Results are read back from the MediaService intents the app started and, by
 * reflection, from the session's metadata. StationServer gives the network replies; tests that
 * mark a path down rely on back() to bring it up again.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.example.streamerdreamer.shared.MediaBrowserService;
import com.example.streamerdreamer.shared.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import station.StationServer;

/** The car's media host, played by the test: it connects, browses and plays as a client would. */
@RunWith(StationTestRunner.class)
public class CarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaBrowserCompat browser;
    private ServiceController<MediaBrowserService> browserService;

    @Before
    public void connect() throws Exception {
        Host.installProviders();
        // The service is resolved from the app's own package by the browser-service action, so the
        // manifest must declare it; its binder is then registered with the shadow so the browser's
        // bind reaches this same instance, the one the reflection helpers read.
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        ComponentName service = app.getPackageManager().resolveService(bind.setPackage(app.getPackageName()), 0)
                .serviceInfo.getComponentName();
        browserService = Host.service(MediaBrowserService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindService(service, browserService.get().onBind(bind));

        // The flag is set by the callback and the setup waits on it, so no test starts before the
        // connection is up.
        AtomicBoolean connected = new AtomicBoolean();
        browser = new MediaBrowserCompat(app, service, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }
        }, null);
        browser.connect();
        Host.until("the connection", connected::get);
    }

    @After
    public void back() {
        StationServer.start().setDown("/v1/", false);
        StationServer.start().setDown("/api/GetPodcastDetailById", false);
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        // Subscribes, waits for the first load and unsubscribes, so a later call for the same
        // parent gets a fresh load instead of staying subscribed.
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        AtomicBoolean loaded = new AtomicBoolean();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
                loaded.set(true);
            }
        });
        Host.until("the children of " + parentId, loaded::get);
        browser.unsubscribe(parentId);
        return children;
    }

    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    /**
     * The title the session shows. Robolectric's framework media controller is not joined to
     * sessions, so the host reads it from the session itself.
     */
    private String title() {
        // Null when the session has no metadata yet, which lets the waits keep polling instead of
        // failing.
        return metadata() == null ? null : metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private MediaMetadataCompat metadata() {
        // Follows the service's mediaSession, then its mImpl, then climbs the implementation's
        // class chain to the class named MediaSessionImplApi21, which declares mMetadata. Any
        // reflection failure becomes an AssertionError so the test fails right there.
        try {
            Field session = MediaBrowserService.class.getDeclaredField("mediaSession");
            session.setAccessible(true);
            Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Object state = impl.get(session.get(browserService.get()));
            Class<?> type = state.getClass();
            while (!type.getSimpleName().equals("MediaSessionImplApi21")) {
                type = type.getSuperclass();
            }
            Field metadata = type.getDeclaredField("mMetadata");
            metadata.setAccessible(true);
            return (MediaMetadataCompat) metadata.get(state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The car's play command, handed to the session's callback as Android's session service would. */
    private void play(String mediaId) throws ReflectiveOperationException {
        callback().onPlayFromMediaId(mediaId, null);
    }

    private MediaSessionCompat.Callback callback() throws ReflectiveOperationException {
        Field callback = MediaBrowserService.class.getDeclaredField("mediaSessionCallback");
        callback.setAccessible(true);
        return (MediaSessionCompat.Callback) callback.get(browserService.get());
    }


    /** What the player service was last asked to prepare. */
    private String prepared() {
        // Drains every started-service intent and keeps the MEDIA_URI of the last Prepare sent to
        // MediaService, or null if none came since the last drain. It shares that queue with
        // commands(), so calling one empties what the other would have seen.
        String uri = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (MediaService.class.getName().equals(started.getComponent().getClassName()) && "Prepare".equals(started.getAction())) {
                uri = started.getStringExtra("MEDIA_URI");
            }
        }
        return uri;
    }

    /** What the player service was asked to do since last asked, in order. */
    private List<String> commands() {
        List<String> commands = new ArrayList<>();
        // Intents for any other service are consumed and dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (MediaService.class.getName().equals(started.getComponent().getClassName())) {
                commands.add(started.getAction());
            }
        }
        return commands;
    }

    private MediaSessionCompat session() throws ReflectiveOperationException {
        Field session = MediaBrowserService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        return (MediaSessionCompat) session.get(browserService.get());
    }

    @Test
    public void playWaitsForAudioFocusAndAUserPauseOutlastsAShortLoss() throws Exception {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // With focus refused, play must not start the player: no command at all is sent.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play("1");
        assertEquals(List.of(), commands());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play("2");
        assertEquals(List.of("Prepare", "Play"), commands());
        // The listener given with the granted request is driven by hand: a short loss pauses and
        // regaining focus plays again.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(List.of("Pause", "Play"), commands());

        // After the user's own pause, the same loss and gain must send nothing, so a regain does
        // not override a user pause.
        callback().onPause();
        assertEquals(List.of("Pause"), commands());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(List.of("Pause"), commands());
    }

    @Test
    public void anotherStationDropsTheLiveDetailsAndTheServiceLetsGoWhenDestroyed() throws Exception {
        play("1");
        Host.until("the now playing", () -> "Morning Light".equals(title()));
        play("2");
        Host.until("the second station's details", () -> "Bluebird Two".equals(title()));
        // The live document fails now; the live stream's listener would put its own details back.
        StationServer.start().setDown("/v1/", true);
        Host.runFor(6000);
        assertEquals("Bluebird Two", title());

        // The listener is taken before the service goes, so the check can show that destroying the
        // service abandons that same focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        browser.disconnect();
        Host.destroy(browserService);
        assertSame(focus, shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void episodesPlayFromAnyChannelListedAndAChannelThatFailsListsNone() throws Exception {
        // Items are browsed before their ids are played, as a host would.
        children(browser.getRoot());
        play("catchup_1101");
        assertEquals("https://edge.iono.fm/xice/ofm_live_medium.mp3", prepared());

        // An episode of the first channel is played after a second channel has been listed, so the
        // first channel's episodes must still be known.
        String episode = children("podcast_21").get(1).getMediaId();
        children("podcast_22");
        play(episode);
        Host.until("the episode to play", () -> "https://edge.iono.fm/xice/podcast-2102.mp3".equals(prepared()));

        // With the channel details path down, the load must still come back, with an empty list.
        StationServer.start().setDown("/api/GetPodcastDetailById", true);
        assertEquals(List.of(), children("podcast_22"));
    }

    @Test
    public void rootListsTheStreamsPodcastsAndCatchUpAndAChannelItsEpisodes() {
        // The browse tree: three top folders named by id, three streams, two channels and one
        // catch-up item; the first channel has two episodes.
        assertEquals("root_id", browser.getRoot());
        assertEquals(List.of("Streams", "Podcasts", "Catch Up"), ids(children(browser.getRoot())));
        assertEquals(List.of("1", "2", "3"), ids(children("Streams")));
        assertEquals(List.of("podcast_21", "podcast_22"), ids(children("Podcasts")));
        assertEquals(List.of("catchup_11"), ids(children("Catch Up")));

        List<MediaBrowserCompat.MediaItem> episodes = children("podcast_21");
        assertEquals(2, episodes.size());
        assertEquals("Business tips 1", episodes.get(0).getDescription().getTitle().toString());
    }

    @Test
    public void playingAnEpisodeSendsThePlayerItsAddress() throws Exception {
        children(browser.getRoot());
        String episode = children("podcast_21").get(1).getMediaId();
        play(episode);
        System.gc(); // the episode's details must outlive a collection while its picture loads
        Host.until("the episode to play", () -> "https://edge.iono.fm/xice/podcast-2102.mp3".equals(prepared()));
        Host.until("the episode's details", () -> "Business tips 2".equals(title()));
    }

    @Test
    public void liveStreamPlaysAndItsDetailsFollowTheNowPlayingDocument() throws Exception {
        play("1");
        Host.until("the live stream to play", () -> "https://edge.iono.fm/xice/ofm_live_medium.mp3".equals(prepared()));
        Host.until("the now playing", () -> "Morning Light".equals(title()));
        // Artist and album art come from the same now-playing details as the title.
        assertEquals("The Tides", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertNotNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
    }

    @Test
    public void withoutTheNowPlayingDocumentTheLiveStreamShowsTheStationsDetails() throws Exception {
        // With the now-playing path down before play, the live stream falls back to the station's
        // own title.
        StationServer.start().setDown("/v1/", true);
        play("1");
        Host.until("the station's details", () -> "Listen Live".equals(title()));
    }
}
