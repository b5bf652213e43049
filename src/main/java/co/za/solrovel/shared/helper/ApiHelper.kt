/*
 * Builds a Retrofit client with Gson conversion and declares the GET endpoints and the nested data
 * classes that Gson fills from the JSON bodies. Two list endpoints carry fixed query strings. The
 * two detail endpoints take an id, a page number and a page size, and send them as query
 * parameters. Each method only returns an unexecuted Call, which the caller must execute or
 * enqueue to get the response.
 */
package co.za.solrovel.shared.helper

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class ApiHelper {

    /**
     * The client is built once for each ApiHelper instance, at construction. Annotation paths
     * resolve against this base URL, so "GetCatchUpDetailsById" becomes
     * ".../api/GetCatchUpDetailsById"; Retrofit rejects a base URL without a trailing slash.
     */
    val ameApiService: AmeApiService = Retrofit.Builder()
        .baseUrl("https://api.example/api/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AmeApiService::class.java)

    interface AmeApiService {
        // The query is fixed in the path and the method takes no arguments, so every call requests
        // the same first page of five items.
        @GET("CatchUpRadioList?id=1&PageNumber=1&PageSize=5")
        fun getCatchUpData(): Call<ListnCatchUpResponse>

        // The arguments are appended as query parameters, so getCatchUpEpisodes(7, 2, 10) requests
        // GetCatchUpDetailsById?id=7&PageNumber=2&PageSize=10; the channelId argument is sent
        // under the key "id".
        @GET("GetCatchUpDetailsById")
        fun getCatchUpEpisodes(
            @Query("id") channelId: Int,
            @Query("PageNumber") pageNumber: Int,
            @Query("PageSize") pageSize: Int
        ): Call<CatchUpEpisodesResponse>

        // This has the same query shape as getCatchUpEpisodes but hits the podcast detail endpoint
        // and is parsed into PodcastEpisodesResponse.
        @GET("GetPodcastDetailById")
        fun getPodcastEpisodes(
            @Query("id") channelId: Int,
            @Query("PageNumber") pageNumber: Int,
            @Query("PageSize") pageSize: Int
        ): Call<PodcastEpisodesResponse>

        // Like getCatchUpData, this has a fixed query and no parameters, so repeated calls send an
        // identical request.
        @GET("PodcastChannelList?id=1&caseId=2")
        fun getPodcastData(): Call<ListnPodcastsResponse>
    }

    // CatchUp models
    data class ListnCatchUpResponse(
        val status: Int,
        val message: String,
        val pageIndex: Int,
        val pageSize: Int,
        val count: Int,
        val catchUpRadioList: List<ListnEpisode>
    )

    data class ListnEpisode(
        val id: String,
        val title: String,
        val subtitle: String,
        val imageurl: String,
        val link: String,
        val content: String,
        val airDate: String,
        val channelid: Int,
        val providerid: Int,
        val channelurl: String,
        val logourl: String?,
        val headingcolor: String?,
        val subtitlecolor: String?,
        val backgroundcolor: String?,
        val categoryId: Int,
        val episodeURL: String,
        val size: String,
        val duration: String,
        val channeltype: String
    )

    /**
     * catchUpDetail and episodelist are filled from the JSON keys of the same names; epiCount is
     * stored as sent and is not checked against the list size.
     */
    data class CatchUpEpisodesResponse(
        val status: Int,
        val message: String,
        val catchUpDetail: CatchUpDetail,
        val epiCount: Int,
        val episodelist: List<Episode>
    )

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson uses. Any
     * key absent from the JSON keeps its default, for example heading "" or an empty tblEpisodes.
     */
    data class CatchUpDetail(
        val id: Int = 0,
        val heading: String = "",
        val description: String = "",
        val imageUrl: String = "",
        val channelUrl: String = "",
        val providerId: Int = 0,
        val categoryId: Int = 0,
        val stateId: Int = 0,
        val isEditorPick: Boolean = false,
        val headingColor: String? = null,
        val subTitleColor: String? = null,
        val backgroundColor: String? = null,
        val logoUrl: String? = null,
        val category: String? = null,
        val provider: String? = null,
        val state: String? = null,
        val tblChannelTags: List<String> = emptyList(),
        val tblChannelURL: List<String> = emptyList(),
        val tblEpisodes: List<String> = emptyList(),
        val tblPickChannel: List<String> = emptyList(),
        val tblPlaylistChannel: List<String> = emptyList(),
        val tblWidgetChannel: List<String> = emptyList()
    )

    /**
     * This holds the same fields as ListnEpisode except channeltype.
     */
    data class Episode(
        val id: String,
        val title: String,
        val subtitle: String,
        val imageurl: String,
        val link: String,
        val content: String,
        val airDate: String,
        val channelid: Int,
        val providerid: Int,
        val channelurl: String,
        val logourl: String?,
        val headingcolor: String?,
        val subtitlecolor: String?,
        val backgroundcolor: String?,
        val categoryId: Int,
        val episodeURL: String,
        val size: String,
        val duration: String
    )

    // Podcast models
    data class ListnPodcastsResponse(
        val status: Int,
        val message: String,
        val count: Int,
        val data: Data
    )

    /**
     * The JSON key must be spelled "category_Name" exactly, underscore and capital N included, or
     * the field is left unset.
     */
    data class Data(
        val category_Name: String,
        val channelList: List<Channel>
    )

    /**
     * Channel is a ListnEpisode-like record without channeltype but with isEditorPick.
     */
    data class Channel(
        val id: String,
        val title: String,
        val subtitle: String,
        val imageurl: String,
        val link: String,
        val content: String,
        val airDate: String,
        val channelid: Int,
        val providerid: Int,
        val channelurl: String,
        val logourl: String?,
        val headingcolor: String?,
        val subtitlecolor: String?,
        val backgroundcolor: String?,
        val categoryId: Int,
        val episodeURL: String,
        val size: String,
        val duration: String,
        val isEditorPick: Boolean
    )

    /**
     * The list key here is "podcastepisodelist", unlike "episodelist" in CatchUpEpisodesResponse.
     */
    data class PodcastEpisodesResponse(
        val status: Int,
        val message: String,
        val podcastDetail: PodcastDetail,
        val epiCount: Int,
        val podcastepisodelist: List<PodcastEpisode>
    )

    /**
     * This mirrors CatchUpDetail field for field, so the same defaulting through the no-arg
     * constructor applies.
     */
    data class PodcastDetail(
        val id: Int = 0,
        val heading: String = "",
        val description: String = "",
        val imageUrl: String = "",
        val channelUrl: String = "",
        val providerId: Int = 0,
        val categoryId: Int = 0,
        val stateId: Int = 0,
        val isEditorPick: Boolean = false,
        val headingColor: String? = null,
        val subTitleColor: String? = null,
        val backgroundColor: String? = null,
        val logoUrl: String? = null,
        val category: String? = null,
        val provider: String? = null,
        val state: String? = null,
        val tblChannelTags: List<String> = emptyList(),
        val tblChannelURL: List<String> = emptyList(),
        val tblEpisodes: List<String> = emptyList(),
        val tblPickChannel: List<String> = emptyList(),
        val tblPlaylistChannel: List<String> = emptyList(),
        val tblWidgetChannel: List<String> = emptyList()
    )

    /**
     * PodcastEpisode has the same fields as Episode, kept as a separate type for the podcast
     * response.
     */
    data class PodcastEpisode(
        val id: String,
        val title: String,
        val subtitle: String,
        val imageurl: String,
        val link: String,
        val content: String,
        val airDate: String,
        val channelid: Int,
        val providerid: Int,
        val channelurl: String,
        val logourl: String?,
        val headingcolor: String?,
        val subtitlecolor: String?,
        val backgroundcolor: String?,
        val categoryId: Int,
        val episodeURL: String,
        val size: String,
        val duration: String
    )
}
