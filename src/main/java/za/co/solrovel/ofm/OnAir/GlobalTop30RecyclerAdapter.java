/*
 * Backs the chart lists. Row 0 is a header whose layout depends on listType and which shows the
 * image and HTML content fields. Every later row shows one ChartItem with album art and a like
 * button. Items come from setItems, and the caller supplies a null placeholder at index 0 for the
 * header. Like state is stored on the device as a JSON list of SongLikeDislike in shared
 * preferences. Binding reads that list to set the button, and each like or unlike rewrites it,
 * logs an analytics event and calls updateSongLikeCount, which contacts the server only when the
 * song id isn't -1.
 */
package za.co.solrovel.ofm.OnAir;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;
import za.co.solrovel.ofm.listenlive.SongLikeDislike;

public class GlobalTop30RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Values 0 to 4 each pick a header layout in onCreateViewHolder; any other value has no header
     * layout and makes header creation throw.
     */
    private int listType = 0;

    /**
     * These are read only when the header row binds, so callers set them before
     * notifyDataSetChanged.
     */
    public String content = "";
    public String image = "";

    /**
     * setItems replaces the reference rather than copying it; index 0 is expected to be a header
     * placeholder.
     */
    private List<ChartItem> items = new ArrayList<>();

    public GlobalTop30RecyclerAdapter(int listType){

        this.listType = listType;
    }

    /**
     * Leaves listType at 0, so this adapter uses the Top 30 header layout.
     */
    public GlobalTop30RecyclerAdapter(List<ChartItem> items) {
        this.items = items;
    }

    public void setItems(List<ChartItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // For example, with listType 4 and view type 0 the Top 40 header is inflated; with
        // listType 5 no branch returns, and the exception below is thrown.
        if (viewType == TYPE_HEADER) {

            if (listType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_recycler_header_top30, parent, false);
                return new HeaderViewHolder(view);
            }
            else if (listType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_recycler_header_top10, parent, false);
                return new HeaderViewHolder(view);
            }
            else if (listType == 2) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_recycler_header_gloabaltop10, parent, false);
                return new HeaderViewHolder(view);
            }
            else if (listType == 3) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_recycler_header_top100, parent, false);
                return new HeaderViewHolder(view);
            }
            else if (listType == 4) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_recycler_header_top40, parent, false);
                return new HeaderViewHolder(view);
            }

        }
        else if (viewType == TYPE_ITEM) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_song_artist, parent, false);
            return new ViewHolder(view);
        }

        throw new RuntimeException("No match for " + viewType + ".");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {

            final HeaderViewHolder h = (HeaderViewHolder)holder;

            // The placeholder and FIT_CENTER are reset first because a recycled holder may still
            // show an earlier bitmap.
            h.imgHeader.setScaleType(ImageView.ScaleType.FIT_CENTER);
            h.imgHeader.setImageDrawable(h.imgHeader.getContext().getResources().getDrawable(R.drawable.image_placeholder));

            // ImageLoader may call back at once with a cached bitmap or with a null bitmap while
            // loading, so only a non-null bitmap switches the view to FIT_XY.
            AppController.getInstance().getImageLoader().get(image, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            if (response.getBitmap() != null) {
                                h.imgHeader.setScaleType(ImageView.ScaleType.FIT_XY);
                                h.imgHeader.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            h.imgHeader.setImageDrawable(h.imgHeader.getContext().getResources().getDrawable(R.drawable.image_broken));
                        }
                    });

            // Parses the content as HTML, and the link movement method makes its links tappable.
            h.tvContent.setText(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY));

            h.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            h.tvContent.setVisibility(View.VISIBLE);
        }
        else if (holder instanceof ViewHolder) {

            // position is at least 1 here because row 0 is the header, so the null placeholder is
            // never read as an item.
            final ChartItem item = items.get(position);
            final ViewHolder viewHolder = (ViewHolder)holder;
            viewHolder.lblPosition.setText(item.getPosition() + "");
            // Resets the art to the placeholder so a recycled row doesn't show the previous song's
            // art while the new image loads.
            viewHolder.imgAlbumArt.setImageResource(R.drawable.image_placeholder);

            AppController.getInstance().getImageLoader().get(item.getImage(), new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    viewHolder.imgAlbumArt
                            .setImageResource(R.drawable.image_broken);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    if (response.getBitmap() != null) {
                        viewHolder.imgAlbumArt.setImageBitmap(response.getBitmap());
                    }
                }
            });

            viewHolder.lblArtist.setText(item.getArtist());
            viewHolder.lblTitle.setText(item.getTitle());

            final Gson gson = new Gson();

            // Like records are read fresh on every bind from the OFMLDS key, defaulting to an
            // empty JSON list when nothing is stored.
            final SharedPreferences shared = viewHolder.likeButton.getContext().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE);
            String json = shared.getString("OFMLDS", gson.toJson(new ArrayList<SongLikeDislike>()));

            ArrayList<SongLikeDislike> likeDislikes = gson.fromJson(json, new TypeToken<ArrayList<SongLikeDislike>>(){}.getType());

            // Matches on title only, and the loop doesn't stop early, so when several records
            // share a title the last one decides; for records titled A, B, A, currentSong ends as
            // 2.
            int currentSong = -1;
            for (int i = 0; i < likeDislikes.size(); i++) {

                if (item.getTitle().toString().equals(likeDislikes.get(i).getSong())) {

                    currentSong = i;
                }
            }

            if (currentSong > -1) {

                // A stored value of 1 means liked; any other value, or no record at all, shows the
                // button unliked.
                if (likeDislikes.get(currentSong).getLikeneutraldislike() == 1) {

                    //Like:
                    viewHolder.likeButton.setLiked(true);
                }
                else {

                    viewHolder.likeButton.setLiked(false);
                }
            }
            else {

                viewHolder.likeButton.setLiked(false);
            }

            // Set on every bind so that a recycled holder's listener acts on the item now shown,
            // not on the one it was first bound to.
            viewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {

                    int currentSong = -1;

                    // Re-reads the stored list at tap time rather than reusing the one read at
                    // bind, so changes made by other rows since then are kept.
                    String json = shared.getString("OFMLDS", gson.toJson(new ArrayList<SongLikeDislike>()));
                    ArrayList<SongLikeDislike> likeDislikes = gson.fromJson(json, new TypeToken<ArrayList<SongLikeDislike>>(){}.getType());

                    for (int j = 0; j < likeDislikes.size(); j++) {

                        if (item.getTitle().toString().equals(likeDislikes.get(j).getSong())) {
                            currentSong = j;
                        }
                    }

                    if (currentSong > -1) {

                        likeDislikes.get(currentSong).setLikeneutraldislike(1);
                    }
                    else {
                        likeDislikes.add(new SongLikeDislike(item.getTitle(), item.getArtist(), 1, false));

                        // Keeps at most 25 records by dropping the oldest: adding a 26th removes
                        // index 0, leaving 25. Updating an existing record never trims.
                        if (likeDislikes.size() > 25) {
                            likeDislikes.remove(0);
                        }
                    }

                    json = gson.toJson(likeDislikes);
                    // commit writes synchronously, so the next read of OFMLDS sees this change.
                    shared.edit().putString("OFMLDS", json).commit();

                    //Firebase analytics:
                    Bundle likeSongParams = new Bundle();
                    likeSongParams.putString("action_id", "touch_like");
                    likeSongParams.putString("action_title", "Like Song");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", likeSongParams);

                    // Code 1 reports a like to the server.
                    updateSongLikeCount(item.getSongId(), 1);
                }

                @Override
                public void unLiked(LikeButton likeButton) {

                    int currentSong = -1;

                    String json = shared.getString("OFMLDS", gson.toJson(new ArrayList<SongLikeDislike>()));
                    ArrayList<SongLikeDislike> likeDislikes = gson.fromJson(json, new TypeToken<ArrayList<SongLikeDislike>>(){}.getType());

                    for (int j = 0; j < likeDislikes.size(); j++) {

                        if (item.getTitle().toString().equals(likeDislikes.get(j).getSong())) {
                            currentSong = j;
                        }
                    }

                    // Unliking a song with no stored record changes nothing locally, but the event
                    // is still logged and reported below.
                    if (currentSong > -1) {

                        likeDislikes.get(currentSong).setLikeneutraldislike(0);
                    }

                    json = gson.toJson(likeDislikes);
                    shared.edit().putString("OFMLDS", json).commit();

                    //Firebase analytics:
                    Bundle likeSongParams = new Bundle();
                    likeSongParams.putString("action_id", "touch_like");
                    likeSongParams.putString("action_title", "Unlike Song");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", likeSongParams);

                    // Code 2 reports an unlike.
                    updateSongLikeCount(item.getSongId(), 2);
                }
            });
        }
    }

    private void updateSongLikeCount(final int songId, final int code) {

        // Song id -1 marks items with no server id, such as those built by the Top 40 parser, so
        // no request is sent.
        if (songId != -1) {

            // The song id and the like or unlike code go into the query string of a GET request;
            // the response body is only logged.
            String url = "http://api.station.example/api/NowPlaying/LikeSong?songId=" + songId + "&option=" + code;

            StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    VolleyLog.d("OFM LIKE", "Success " + code);
                }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    VolleyLog.d("OFM LIKE", "Error: " + error.getMessage());
                }
            });

            AppController.getInstance().addToRequestQueue(jsObjRequest, "api_likesong");
        }
    }

    @Override
    public int getItemCount() {
        // Includes the header placeholder, so a 30-song list reports 31 rows.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * Only position 0 is a header; the view type returned for it decides which holder
     * onCreateViewHolder builds.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvContent;
        private final ImageView imgHeader;

        public HeaderViewHolder(View view) {
            super(view);
            tvContent = (TextView) view.findViewById(R.id.textView4);
            imgHeader = (ImageView) view.findViewById(R.id.ivHeader);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView lblPosition;
        private final CircleImageView imgAlbumArt;
        private final TextView lblTitle;
        private final TextView lblArtist;
        private final LikeButton likeButton;

        ViewHolder(View view) {
            super(view);
            lblPosition = (TextView)view.findViewById(R.id.lblPosition);
            imgAlbumArt = (CircleImageView)view.findViewById(R.id.imgAlbum);
            lblTitle = (TextView)view.findViewById(R.id.lblSong);
            lblArtist = (TextView)view.findViewById(R.id.lblArtist);
            likeButton = (LikeButton)view.findViewById(R.id.likeButton);
        }
    }
}
