/*
 * Shows a list of Article items as square cards in a RecyclerView, each with a heading and a
 * network-loaded image, and opens a detail screen when a card is tapped. onCreateViewHolder works
 * out a 16dp margin in pixels, and onBindViewHolder uses it to size and space the cards from the
 * screen width. A tap logs an analytics event, then starts ArticleWithPodcastsActivity or
 * ArticleActivity, depending on whether the article has podcasts.
 */
package za.co.solrovel.ofm.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.ArticleActivity;
import za.co.solrovel.ofm.Media.ArticleWithPodcastsActivity;
import za.co.solrovel.ofm.R;

public class ArticleListDataAdapter extends RecyclerView.Adapter<ArticleListDataAdapter.SingleArticleRowHolder>{

    private ArrayList<Article> itemsList;
    /**
     * Set on every onCreateViewHolder and read while binding, so all rows use the same values.
     */
    private float scale;
    private int margin;
    /**
     * Offset added to the tapped position when building the skip extra for ArticleActivity.
     * Callers set it directly, and it starts at 0.
     */
    public int skipValue = 0;

    public ArticleListDataAdapter(ArrayList<Article> itemsList) {
        this.itemsList = itemsList;
    }

    @Override
    public SingleArticleRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_article2, viewGroup, false);
        SingleArticleRowHolder mh = new SingleArticleRowHolder(v);

        scale = v.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.625, 16 * 2.625
        // = 42.0, plus 0.5 gives 42.
        margin = (int) ((16 * scale) + 0.5f);

        return mh;
    }

    @Override
    public void onBindViewHolder(SingleArticleRowHolder holder, int i) {
        FrameLayout.LayoutParams params = null;
        // Cards are sized from the full screen width, not the RecyclerView's width: with width
        // 1080 and margin 42, each square side is 540 - 84 = 456 px.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Only the last card gets a full right margin, which leaves space at the end of the row.
        // The other cards have 0 on the right and margin/2 on the left.
        if(i == getItemCount() -1){
            params = new FrameLayout.LayoutParams(width/2 - margin*2, width/2 - margin*2);
            params.setMargins(margin / 2, margin/8 , margin, margin/2);
            holder.card.setLayoutParams(params);
        }else {
            params = new FrameLayout.LayoutParams(width/2 - margin*2, width/2  - margin*2);
            params.setMargins(margin/2, margin /8, 0, margin/2);
            holder.card.setLayoutParams(params);
        }

        // This check runs after the last-card case and overwrites it. In a one-item list, the
        // single card gets a full left margin but no right margin.
        if(i == 0){
            params = new FrameLayout.LayoutParams(width/2 - margin*2, width/2  - margin*2);
            params.setMargins(margin, margin/8, 0, margin/2);
            holder.card.setLayoutParams(params);
        }

        final Article article = itemsList.get(i);
        Log.d("ArticleListAdapter", article.getHeading() + " " + article.getThumbnail() );

        holder.tvTitle.setText(article.getHeading());
        holder.imgImage.setDefaultImageResId(R.drawable.image_placeholder);
        holder.imgImage.setErrorImageResId(R.drawable.image_broken);
        // Articles with podcasts and an empty image string get a fixed placeholder URL. All others
        // get their own URL with a width query appended, so an empty image without podcasts
        // becomes just ?w=200.
        if(article.getPodcasts().size() > 0 && article.getImage().equals("")){
            holder.imgImage.setImageUrl("https://images.example/img/news_placeholder_360x270.jpg?w=350&h=240&mode=crop&anchor=middlecenter", AppController.getInstance().getImageLoader());
        }else {
            holder.imgImage.setImageUrl(article.getImage() + "?w=200", AppController.getInstance().getImageLoader());
        }
        final int position = i;
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sel_article_" + article.getArticleID());
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Cards - Article");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "media_article");
                AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // The podcasts branch passes the podcast list as parcelables and no skip extra.
                // The other branch passes skip instead.
                if(article.getPodcasts().size() > 0){
                    Intent intent = new Intent(view.getContext(), ArticleWithPodcastsActivity.class);
                    intent.putExtra("image", article.getImage());
                    intent.putExtra("heading", article.getHeading());
                    intent.putExtra("date", article.getDate());
                    intent.putExtra("content", article.getContent());
                    intent.putExtra("teaser", article.getTeaser());
                    intent.putParcelableArrayListExtra("podcasts", article.getPodcasts());

                    holder.imgImage.setTransitionName(null);
                    Pair<View, String> p1 = Pair.create((View)holder.imgImage, "image");

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) view.getContext(), p1);
                    view.getContext().startActivity(intent, options.toBundle());
                }else {
                    Intent intent = new Intent(view.getContext(), ArticleActivity.class);
                    intent.putExtra("image", article.getImage());
                    intent.putExtra("heading", article.getHeading());
                    intent.putExtra("date", article.getDate());
                    intent.putExtra("content", article.getContent());
                    intent.putExtra("teaser", article.getTeaser());
                    // With skipValue 10 and a tap on position 2, skip is 10 + 2 + 1 = 13.
                    intent.putExtra("skip", skipValue + position + 1);

                    holder.imgImage.setTransitionName(null);
                    Pair<View, String> p1 = Pair.create((View)holder.imgImage, "image");

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) view.getContext(), p1);
                    view.getContext().startActivity(intent, options.toBundle());

                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows.
        return (null != itemsList ? itemsList.size() : 0);
    }

    /**
     * The card, title and image views are looked up once, when the row view is created, and reused
     * on every bind.
     */
    public class SingleArticleRowHolder extends RecyclerView.ViewHolder {

        protected TextView tvTitle;
        protected NetworkImageView imgImage;
        protected LinearLayout card;

        public SingleArticleRowHolder(View view) {

            super(view);

            card = (LinearLayout)view.findViewById(R.id.crdCard);
            tvTitle = (TextView) view.findViewById(R.id.lblTitle);
            imgImage = (NetworkImageView) view.findViewById(R.id.imgImage);
        }
    }

}
