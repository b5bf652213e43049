/*
 * Builds the items a media browser service hands to clients, and turns a Firestore document into
 * an IncomingMessage. createTabMediaItems makes three browsable tab roots and stores each tab's
 * children in a map the caller owns, keyed by the tab title, which is also the tab's media id, so
 * a later browse request for that id can be answered from the map. Stream items take their icon
 * from a fixed id-to-icon table, while episode and prefixed tab items take a passed image URL.
 */
package co.za.solrovel.shared.helper

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.core.net.toUri
import androidx.media.utils.MediaConstants
import com.google.firebase.firestore.DocumentSnapshot

class CarAppHelperMethods {
    companion object {

        /**
         * Any id outside the three stream ids falls back to the first icon, so "2" gives the
         * second stream's icon and "podcast_5" gives the first.
         */
        private fun getStreamIconUri(mediaId: String): Uri {
            return when (mediaId) {
                AppConstants.ofmMediaId -> Uri.parse(AppConstants.ListenLiveIcon)
                AppConstants.stasie2MediaId -> Uri.parse(AppConstants.Stasie2Icon)
                AppConstants.extraMediaId -> Uri.parse(AppConstants.ExtraIcon)
                else -> Uri.parse(AppConstants.ListenLiveIcon)
            }
        }

        fun getIncomingMessage(snapshot: DocumentSnapshot): IncomingMessage? {
            // Firestore returns null data for a document that does not exist, and that case yields
            // no message.
            val data = snapshot.data ?: return null

            // A field that is missing or not a String becomes "" through the safe cast, so a
            // numeric MediaId also reads as "".
            return IncomingMessage(
                Heading = data["Heading"] as? String ?: "",
                MediaId = data["MediaId"] as? String ?: "",
                ImageUrl = data["ImageUrl"] as? String ?: "",
                Presenter = data["Presenter"] as? String ?: "",
                Show = data["Show"] as? String ?: "",
                ShowImage = data["ShowImage"] as? String ?: "",
                StreamUrl = data["StreamUrl"] as? String ?: "",
                Subheading = data["Subheading"] as? String ?: "",
            )
        }

        /**
         * Puts a content-style hint for the playable children of a browsable item; a layout type
         * other than LIST or GRID would leave the bundle empty.
         */
        private fun getExtras(layoutType: LayoutType): Bundle {
            val extras = Bundle()

            if (layoutType == LayoutType.LIST) {
                extras.putInt(
                    MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
                    MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                )
            }

            if (layoutType == LayoutType.GRID) {
                extras.putInt(
                    MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
                    MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                )
            }

            return extras
        }

        fun createTabMediaItems(
            streamItems: List<MediaBrowserCompat.MediaItem>,
            podcastItems: List<MediaBrowserCompat.MediaItem>,
            catchUpItems: List<MediaBrowserCompat.MediaItem>,
            tabItemsMap: MutableMap<String, List<MediaBrowserCompat.MediaItem>>,
        ): List<MediaBrowserCompat.MediaItem> {
            val tabMediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()

            // Sorting compares the ids as strings, so "1", "2", "3" keep that order but "10" would
            // come before "2".
            val sortedStreamItems = streamItems.sortedBy { it.mediaId }
            // Tabs are added in the order Streams, Podcasts, Catch Up, and all three use the grid
            // style.
            tabMediaItems.add(
                createTabItem(
                    title = "Streams",
                    items = sortedStreamItems,
                    tabItemsMap = tabItemsMap,
                    layoutType = LayoutType.GRID
                )
            )
            tabMediaItems.add(
                createTabItem(
                    title = "Podcasts",
                    items = podcastItems,
                    tabItemsMap = tabItemsMap,
                    layoutType = LayoutType.GRID
                )
            )
            tabMediaItems.add(
                createTabItem(
                    title = "Catch Up",
                    items = catchUpItems,
                    tabItemsMap = tabItemsMap,
                    layoutType = LayoutType.GRID
                )
            )

            return tabMediaItems
        }

        private fun createTabItem(
            title: String,
            items: List<MediaBrowserCompat.MediaItem>,
            tabItemsMap: MutableMap<String, List<MediaBrowserCompat.MediaItem>>,
            layoutType: LayoutType
        ): MediaBrowserCompat.MediaItem {
            // Store items in our map with title as key
            tabItemsMap[title] = items

            // The title is used as the media id, so renaming a tab also changes the key its
            // children are found under.
            return MediaBrowserCompat.MediaItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId(title)
                    .setTitle(title)
                    .setExtras(getExtras(layoutType))
                    .build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            )
        }

        fun createAmeTabMediaItem(
            mediaId: String,
            title: String,
            description: String,
            uri: String,
            imageUrl: String,
            mediaIdPrefix: String,
        ): MediaBrowserCompat.MediaItem {
            // The id gets the prefix and an underscore, keeping podcast and catch-up ids apart
            // even when the raw ids match.
            val metadata = MediaDescriptionCompat.Builder()
                .setMediaId("${mediaIdPrefix}_$mediaId")
                .setTitle(title)
                .setDescription(description)
                .setMediaUri(uri.toUri())
                .setIconUri(imageUrl.toUri())
                .build()

            // Marked browsable, so a client opens it to list children instead of playing it.
            return MediaBrowserCompat.MediaItem(
                metadata,
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            )
        }

        fun createStreamMediaItem(
            mediaId: String,
            title: String,
            description: String,
            uri: String,
            context: Context
        ): MediaBrowserCompat.MediaItem {
            // The id stays unprefixed so that getStreamIconUri can match it against the stream
            // ids.
            val metadata = MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setDescription(description)
                .setMediaUri(uri.toUri())
                .setIconUri(CarAppHelperMethods.getStreamIconUri(mediaId))
                .build()

            return MediaBrowserCompat.MediaItem(
                metadata,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }

        /**
         * Built like createAmeTabMediaItem, with the same prefixed id, but flagged playable, so
         * selecting it starts playback.
         */
        fun createEpisodeMediaItem(
            mediaId: String,
            title: String,
            description: String,
            uri: String,
            imageUrl: String,
            mediaIdPrefix: String
        ): MediaBrowserCompat.MediaItem {
            val metadata = MediaDescriptionCompat.Builder()
                .setMediaId("${mediaIdPrefix}_$mediaId")
                .setTitle(title)
                .setDescription(description)
                .setMediaUri(uri.toUri())
                .setIconUri(imageUrl.toUri())
                .build()

            return MediaBrowserCompat.MediaItem(
                metadata,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }
    }
}
