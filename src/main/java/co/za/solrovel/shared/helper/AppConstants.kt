/*
 * Gathers shared string constants: three stream addresses, display names, two media-id prefixes,
 * icon addresses and three stream media ids. The ids "1", "2" and "3" pair each stream with its
 * icon in the stream icon lookup, and the prefixes are joined to episode and tab ids with an
 * underscore.
 */
package co.za.solrovel.shared.helper

class AppConstants {
    companion object {
        const val ListenLive = "https://edge.iono.fm/xice/ofm_live_medium.mp3"
        const val Stasie2 = "https://edge.iono.fm/xice/47_medium.mp3"
        const val OFMExtra = "https://edge.iono.fm/xice/105_medium.mp3"

        const val OFM_Name = "OFM"
        const val ListenLive_Name = "Listen Live"
        const val Extra_Name = "Extra"
        const val MusicMan_Name = "The Music Man"
        const val Station2_Name = "Stasie 2"

        /**
         * Prepended to an item id with "_" between, so "podcast" and "42" become "podcast_42".
         */
        const val PodcastPrefix = "podcast"
        const val CatchUpPrefix = "catchup"

        const val ListenLiveIcon = "https://www.radio.example/Images/Home/OFM_HeaderButton.png"
        const val Stasie2Icon = "https://www.radio.example/Images/Home/Stasie2_HeaderButton.png"
        const val ExtraIcon = "https://www.radio.example/Images/Home/EXTRA_HeaderButton.png"
        const val NowPlayingIcon = "https://www.radio.example/img/listenlive/default.jpg?w=155&h=155"

        const val useNowPlayingIcon = false

        const val ofmMediaId = "1"
        const val stasie2MediaId = "2"
        const val extraMediaId = "3"
    }
}
