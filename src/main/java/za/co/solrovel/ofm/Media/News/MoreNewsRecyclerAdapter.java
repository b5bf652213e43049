/*
 * Feeds a RecyclerView of news articles: position 0 gets a large card, other non-null entries a
 * medium card, and null entries a spinner row shown while more articles load. When built from a
 * RecyclerView with a linear layout manager, a scroll listener calls the OnLoadMoreListener as the
 * end nears, then sets a loading flag that blocks further calls until setLoaded() runs; the caller
 * then appends rows with addAll(). Tapping a card logs a Firebase Analytics selection and opens
 * one of two article screens with a shared image transition. The share button checks the storage
 * permission through a PermissionHost, then shares the heading, plus the card image once its
 * bitmap has been fetched.
 */
package za.co.solrovel.ofm.Media.News;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.ArticleActivity;
import za.co.solrovel.ofm.Media.ArticleWithPodcastsActivity;
import za.co.solrovel.ofm.R;

public class MoreNewsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Entries may be null; a null entry marks the progress row, and getItemCount() counts it like
     * any article.
     */
    private List<Article> items;

    /**
     * onCreateViewHolder compares the raw numbers 2, 1 and 0, so these values must stay in step
     * with it.
     */
    private final int VIEW_ITEMBIG = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    /**
     * Refreshed on every scroll event and only read inside the listener.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set once a load is triggered and cleared only by setLoaded(), so each page is requested
     * once.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Passed unchanged to ArticleActivity as the "type" extra; podcast articles do not receive it.
     */
    public int type = 0;

    private int margin;

    /**
     * Keeps the caller's list itself, so clear() and addAll() change that same list, and no scroll
     * listener is installed.
     */
    public MoreNewsRecyclerAdapter(List<Article> items) {
        this.items = items;
    }

    /**
     * Swaps the list reference without notifying the RecyclerView, so the caller must trigger a
     * refresh.
     */
    public void setItems(List<Article> items){
        this.items = items;
    }

    /**
     * The RecyclerView must already have its layout manager set, or the instanceof check fails and
     * paging never starts.
     */
    public MoreNewsRecyclerAdapter(RecyclerView recyclerView) {
        items = new ArrayList<>();
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // Fires when the last visible row is within the threshold of the end: with 10
                    // rows and row 9 visible, 10 <= 9 + 1 triggers a load.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so later scrolls stay silent
                        // until setLoaded() is called.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // For type 2 the next if is false and its else-if is also false, so the large-card holder
        // built here is returned.
        if(viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_large_buttons_more, parent, false);
            vh = new ItemViewHolder(v);
        }
        if(viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_medium_buttons_more, parent, false);

            // 8dp converted to pixels
            Context context = v.getContext();
            final float scale = context.getResources().getDisplayMetrics().density;
            // Converts 8dp to pixels, rounding to nearest: at density 2.625, 8 * 2.625 + 0.5 =
            // 21.5, stored as 21.
            int pixels = (int) (8 * scale + 0.5f);

            margin = pixels;

            vh = new ItemViewHolder(v);
        } else
        if(viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_progressbar_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Large and medium cards share ItemViewHolder, so both are bound the same way; anything
        // else is the progress row.
        if(holder instanceof ItemViewHolder) {
            final Article article = items.get(position);

            // A one-element array lets the anonymous callbacks store the bitmap for the share
            // click to read later; it stays null until the image arrives or if loading fails.
            final Bitmap[] bitmap = new Bitmap[1];

            // This fetch runs before the empty-image check below, so it requests the article's
            // image string as it stands at this point.
            AppController.getInstance().getImageLoader().get(article.getImage(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        bitmap[0] = response.getBitmap();
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Rewrites the Article itself, so later binds, explore() and the share text all see
            // the placeholder URL instead of an empty string.
            if(article.getImage().equals("")){
                article.setImage("https://media.example/img/news_placeholder_360x270.jpg?w=350&h=240&mode=crop&anchor=middlecenter");
            }
            ItemViewHolder vh = (ItemViewHolder) holder;

            // The default image shows while the URL loads and the error image if it fails.
            vh.imgImage.setDefaultImageResId(R.drawable.image_placeholder);
            vh.imgImage.setErrorImageResId(R.drawable.image_broken);
            vh.imgImage.setImageUrl(article.getImage(), AppController.getInstance().getImageLoader());

            //Handle text details
            vh.lblTitle.setText(article.getHeading());
            vh.lblSubTitle.setText(article.getDate());
            vh.lblTeaser.setText(article.getTeaser());

            vh.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getBitmapAndShare(bitmap[0], view, article);
                }
            });

            vh.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captures the bind-time position, which explore() turns into the "skip"
                    // extra.
                    explore(view, article, (ItemViewHolder) holder, position);
                }
            });

        } else {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            // Tints the spinner with the primary colour on each bind.
            vh.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(vh.progressBar.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            vh.progressBar.setIndeterminate(true);

        }
    }

    /**
     * The view's context must be an Activity, since it is cast for the scene transition.
     */
    public void explore(View view, Article article, ItemViewHolder itemViewHolder, int i){
        Bundle articleBundle = new Bundle();
        // The article ID is prefixed to build the analytics item ID, logged before either screen
        // is opened.
        articleBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sel_article_"+article.getArticleID());
        articleBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Cards - Article");
        articleBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "media_article");
        AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, articleBundle);


        // Articles with podcasts go to ArticleWithPodcastsActivity with the podcast list; all
        // others go to ArticleActivity with paging extras.
        if(article.getPodcasts().size() > 0) {

            Intent intent = new Intent(view.getContext(), ArticleWithPodcastsActivity.class);

            intent.putExtra("image", article.getImage());
            intent.putExtra("heading", article.getHeading());
            intent.putExtra("date", article.getDate());
            intent.putExtra("content", article.getContent());
            intent.putExtra("teaser", article.getTeaser());
            intent.putParcelableArrayListExtra("podcasts", article.getPodcasts());

            // Pairs the card image with the transition name "image" so it animates into the opened
            // screen.
            Pair pImage = Pair.create(itemViewHolder.imgImage, "image");
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) view.getContext(), pImage);
            view.getContext().startActivity(intent, options.toBundle());
        } else {

            Intent intent = new Intent(view.getContext(), ArticleActivity.class);
            intent.putExtra("image", article.getImage());
            intent.putExtra("heading", article.getHeading());
            intent.putExtra("date", article.getDate());
            intent.putExtra("content", article.getContent());
            intent.putExtra("teaser", article.getTeaser());
            // One past the tapped position: tapping row 3 sends skip 4.
            intent.putExtra("skip", i + 1);
            intent.putExtra("type", type);

            Pair pImage = Pair.create(itemViewHolder.imgImage, "image");

            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) view.getContext(),
                            pImage);

            // start the new activity
            view.getContext().startActivity(intent, options.toBundle());
        }
    }

    /**
     * Must be called once newly loaded articles are in place, or the scroll listener will never
     * request another page.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        // Null progress entries are included in this count.
        return items.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout card;
        private final NetworkImageView imgImage;
        private final TextView lblTitle, lblSubTitle, lblTeaser;
        private final TextView btnShare;

        ItemViewHolder(View itemView) {
            super(itemView);

            card = (ConstraintLayout) itemView.findViewById(R.id.card);

            imgImage = (NetworkImageView) itemView.findViewById(R.id.imgImage);

            lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
            lblSubTitle = (TextView)itemView.findViewById(R.id.lblSubTitle);
            lblTeaser = (TextView)itemView.findViewById(R.id.lblTeaser);

            btnShare = (TextView) itemView.findViewById(R.id.btnAction1);
        }

    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Notifies a full refresh; this also empties the list the caller passed to the first
     * constructor.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    //Add a list of items
    public void addAll(List<Article> list) {
        // Appends and refreshes everything; a trailing null can be added to show the progress row.
        items.addAll(list);
        notifyDataSetChanged();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the large card, even when its entry is null, so a lone progress
        // item at position 0 is inflated as a card.
        return position == 0 ? VIEW_ITEMBIG : items.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    /**
     * A screen that shows this adapter's list and asks for the storage permission that sharing needs.
     */
    public interface PermissionHost {
        void showStoragePermissionSnackbar();

        void requestPermission();
    }

    /**
     * The permission prompt is handled by the activity, or the fragment, that shows the list.
     */
    private void getBitmapAndShare(Bitmap bitmap, View view, Article article){
        // The context, or else the fragment holding the view, must implement PermissionHost, or
        // the cast fails.
        PermissionHost host = view.getContext() instanceof PermissionHost
                ? (PermissionHost) view.getContext() : (PermissionHost) FragmentManager.findFragment(view);

        if (ContextCompat.checkSelfPermission(view.getContext(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Both outcomes return without sharing, so the user taps share again once permission
            // is granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) view.getContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                host.showStoragePermissionSnackbar();

            } else {

                // No explanation needed, we can request the permission.
                host.requestPermission();

            }

            return;

        }

        // With no fetched bitmap, only the heading and app store text are shared, as plain text.
        if (bitmap == null) {
            // The bitmap has not been downloaded.
            Log.d("EXAMPLE SHARE GETBITMAP", "Bitmap data source returned success, but bitmap null.");

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, article.getHeading() + "\n\nShared via Example Android Application. Get the Example App on \n\nGoogle Play: https://play.google.com/store/apps/details?id=com.example.app&hl=en_US\nor\nApp Store: https://itunes.apple.com/za/app/example/id0000000000?mt=8");
            share.setType("text/plain");

            Intent chooser = Intent.createChooser(share, "Share " + article.getHeading() + " via..");

            //IGNORE FACEBOOK
            ArrayList<ComponentName> excludedComponents = new ArrayList<>();
            PackageManager pm = view.getContext().getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            // Drops every resolved activity whose package name contains the fixed filter text from
            // the chooser.
            for(ResolveInfo resolveInfo: resInfo){
                String packageName = resolveInfo.activityInfo.packageName;
                if(packageName.toLowerCase().contains("facebook")){
                    excludedComponents.add(new ComponentName(packageName, resolveInfo.activityInfo.name));
                }
            }

            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents.toArray(new ComponentName[0]));
            view.getContext().startActivity(chooser);

        } else {
            Intent share = new Intent();

            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, article.getHeading() + "\n\nShared via Example Android Application. Get the Example App on \n\nGoogle Play: https://play.google.com/store/apps/details?id=com.example.app&hl=en_US\nor\nApp Store: https://itunes.apple.com/za/app/example/id0000000000?mt=8");

            ContentResolver cr = view.getContext().getContentResolver();

            // Writes the bitmap into the device's media store so that other apps can read the
            // image through the returned content URI. When the insert fails, null comes back and
            // only the text is shared.
            String path = MediaStore.Images.Media.insertImage(cr, bitmap, "", null);

            if (path != null) {
                Uri uri = Uri.parse(path);

                share.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Uses an image MIME type only when the media store insert produced a URI; otherwise
            // the intent falls back to plain text.
            share.setType(path != null ? "image/*" : "text/plain");

            Intent chooser = Intent.createChooser(share, "Share " + article.getHeading() + " via..");

            //IGNORE FACEBOOK
            ArrayList<ComponentName> excludedComponents = new ArrayList<>();
            PackageManager pm = view.getContext().getPackageManager();
            // Queried after the type is set, so the exclusion matches the apps offered for this
            // exact intent.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            for(ResolveInfo resolveInfo: resInfo){
                String packageName = resolveInfo.activityInfo.packageName;
                if(packageName.toLowerCase().contains("facebook")){
                    excludedComponents.add(new ComponentName(packageName, resolveInfo.activityInfo.name));
                }
            }

            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents.toArray(new ComponentName[0]));
            view.getContext().startActivity(chooser);
        }
    }
}
