/*
 * Binds a list of Competition items into RecyclerView cards: the first position gets a large card
 * layout and every later one a medium layout. Each bind loads the item's image through the shared
 * Volley image loader and keeps the loaded bitmap for that card's share button. A card tap goes to
 * explore, which logs an analytics event and opens WinActivity with a shared-element image
 * transition. The share button goes to getBitmapAndShare, which checks storage permission, hands a
 * missing grant to the competition fragment, and otherwise opens a chooser for text alone or text
 * plus image. The margin field is written in onCreateViewHolder and read in onBindViewHolder, so a
 * holder must be created before any bind.
 */
package za.co.solrovel.ofm.Competitions;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.MainActivity;
import za.co.solrovel.ofm.R;

public class CompetitionRecyclerAdapter extends RecyclerView.Adapter<CompetitionRecyclerAdapter.ViewHolder> {

    /**
     * Backing list for the cards. setItems swaps it by reference without notifying, so the caller
     * must call a notify method afterwards for the change to show.
     */
    private List<Competition> items;

    /**
     * Bottom margin in pixels for the last card, converted from 16 dp. For example, a density of
     * 3.0 gives 16 * 3.0 + 0.5 = 48.5, which truncates to 48.
     */
    private int margin;

    public CompetitionRecyclerAdapter() {
        this.items = new ArrayList<>();
    }

    public CompetitionRecyclerAdapter(List<Competition> items) {
        this.items = items;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes to it show up
     * here after a notify.
     */
    public void setItems(List<Competition> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Only position 0 yields type 0 in getItemViewType, so just the top card uses the large
        // layout.
        if(viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_large_buttons, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_medium_buttons, parent, false);
        }

        // Set margin value of last (bottom) card
        margin = (int)(16 * v.getContext().getResources().getDisplayMetrics().density + 0.5f);

        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to type 0 and every other position to 1; onCreateViewHolder picks the
        // layout from this value.
        if(position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Competition item = items.get(position);

        // Add margin to last (bottom) card
        if(position == items.size() - 1) {
            // Only the last position gets new layout params, which replace the card's own params.
            // The bottom margin reuses the pixel value computed when a holder was created.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, margin);
            holder.card.setLayoutParams(params);
        }

        // The placeholder shows while the URL loads, and the broken image shows if the load fails.
        holder.imgImage.setDefaultImageResId(R.drawable.image_placeholder);
        holder.imgImage.setErrorImageResId(R.drawable.image_broken);
        holder.imgImage.setImageUrl(item.getImage(), AppController.getInstance().getImageLoader());

        holder.lblTitle.setText(item.getHeading());
        holder.lblSubTitle.setText(item.getStartdate());
        // The start date is written into the subtitle, but the label is then hidden, so it never
        // shows on these cards.
        holder.lblSubTitle.setVisibility(View.GONE);

        holder.btnShare.setText("SHARE COMPETITION");

        // The content is parsed as HTML, so tags in it become styled text in the teaser instead of
        // showing literally.
        holder.lblTeaser.setText(Html.fromHtml(item.getContent(), Html.FROM_HTML_MODE_LEGACY));

        // A one-slot array lets the image listener below store the bitmap while the variable stays
        // final for the anonymous classes. Each bind makes its own slot, so a share only ever sees
        // the bitmap of the item bound here.
        final Bitmap[] bitmap = new Bitmap[1];

        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        imageLoader.get(item.getImage(), new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                // Null bitmaps are skipped, so the slot only ever holds a real image; until one
                // arrives, the share button falls back to a text-only share.
                if (response.getBitmap() != null) {
                    bitmap[0] = response.getBitmap();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Do nothing as sane default is good enough
            }
        });

        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot is read at tap time, not at bind time, so a tap before the image has
                // finished loading shares text only.
                getBitmapAndShare(bitmap[0], v, item);
            }
        });

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explore(v, item, holder.imgImage);
            }
        });
    }

    /**
     * Logs a select-content analytics event, then opens WinActivity with the item's id, image,
     * heading, content, page URL and custom flag as extras. The view's context is cast to
     * FragmentActivity, so the list must be hosted directly in such an activity.
     */
    public void explore(View v, Competition item, NetworkImageView imageView) {
        /////////////////////////////////////
        /// Google: Log event - Select Content (Card - Competition)
        ////////////////////////////////////

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "sel_competition");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Card - Competition");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "media_event");
        AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        ////////////////////////////

        Intent intent = new Intent(v.getContext(), WinActivity.class);

        intent.putExtra("TID", item.getTID());
        intent.putExtra("image", item.getImage());
        intent.putExtra("heading", item.getHeading());
        intent.putExtra("content", item.getContent());
        intent.putExtra("pageurl", item.getPageUrl());
        intent.putExtra("iscustom", item.getIsCustom());

        // Always builds exactly twenty Field entries, from the item's field1 to field20, each with
        // an empty required-field value and a max length of 0. An entry is added even when its
        // heading is null or empty.
        ArrayList<Field> fields = new ArrayList<Field>();

        fields.add(new Field(item.getFields().getField1(), "", 0));
        fields.add(new Field(item.getFields().getField2(), "", 0));
        fields.add(new Field(item.getFields().getField3(), "", 0));
        fields.add(new Field(item.getFields().getField4(), "", 0));
        fields.add(new Field(item.getFields().getField5(), "", 0));
        fields.add(new Field(item.getFields().getField6(), "", 0));
        fields.add(new Field(item.getFields().getField7(), "", 0));
        fields.add(new Field(item.getFields().getField8(), "", 0));
        fields.add(new Field(item.getFields().getField9(), "", 0));
        fields.add(new Field(item.getFields().getField10(), "", 0));
        fields.add(new Field(item.getFields().getField11(), "", 0));
        fields.add(new Field(item.getFields().getField12(), "", 0));
        fields.add(new Field(item.getFields().getField13(), "", 0));
        fields.add(new Field(item.getFields().getField14(), "", 0));
        fields.add(new Field(item.getFields().getField15(), "", 0));
        fields.add(new Field(item.getFields().getField16(), "", 0));
        fields.add(new Field(item.getFields().getField17(), "", 0));
        fields.add(new Field(item.getFields().getField18(), "", 0));
        fields.add(new Field(item.getFields().getField19(), "", 0));
        fields.add(new Field(item.getFields().getField20(), "", 0));

        // ArrayList and Field are both Serializable, so the whole list travels as one serializable
        // extra.
        intent.putExtra("fields", fields);

        // Animate image
        Pair<View, String> imgPair = Pair.create((View) imageView, "image");

        ActivityOptionsCompat options = ActivityOptionsCompat
            .makeSceneTransitionAnimation((FragmentActivity) v.getContext(), imgPair);

        v.getContext().startActivity(intent, options.toBundle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the card's child views once per inflated layout. Both layouts must contain every id
     * used here, and the share button is the view with id btnAction1.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View card;
        private final NetworkImageView imgImage;
        private final TextView lblTitle;
        private final TextView lblSubTitle;
        private final TextView lblTeaser;
        private final TextView btnShare;

        ViewHolder(View itemView) {
            super(itemView);
            this.card = itemView.findViewById(R.id.card);
            this.imgImage = (NetworkImageView) itemView.findViewById(R.id.imgImage);
            this.lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
            this.lblSubTitle = (TextView) itemView.findViewById(R.id.lblSubTitle);
            this.lblTeaser = (TextView) itemView.findViewById(R.id.lblTeaser);
            this.btnShare = (TextView) itemView.findViewById(R.id.btnAction1);
        }
    }

    /**
     * Shares an item through the system chooser. Without the write-storage grant, it asks the
     * fragment tagged "competition_fragment" in MainActivity to either explain the need or request
     * the permission, and nothing is shared on that tap; the context must be that activity. With
     * the grant, it logs an action event and shares text, adding the image when a bitmap was
     * loaded.
     */
    private void getBitmapAndShare(Bitmap bitmap, View v, Competition item) {
        int permissionWriteCheck =
                ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWriteCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale((Activity) v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            CompetitionFragment fragment = (CompetitionFragment)
                    ((MainActivity) v.getContext()).getSupportFragmentManager().findFragmentByTag("competition_fragment");

            // The rationale flag is true after an earlier denial, so the user sees the explanation
            // first; otherwise, including the very first ask, the fragment requests the permission
            // directly.
            if (showRationale) {
                fragment.showStoragePermissionSnackbar();
            } else {
                fragment.requestPermission();
            }
        } else {
            ////////////////////////////////////////////
            // Track an Action event
            /////////////////////////////////////

            Bundle params = new Bundle();
            params.putString("action_id", "touch_share_comp");
            params.putString("action_title", "Share Comp");
            AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", params);

            ////////////////////////////////////////////

            if (bitmap == null) {
                // The bitmap is null here when the image had not loaded by the time of the tap;
                // this log tag marks the text-only path.
                Log.d("OFM SHARE GETBITMAP", "Bitmap data source returned success, but bitmap null.");

                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);

                i.putExtra(Intent.EXTRA_TEXT, item.getHeading()
                        + "\n\nShared via OFM Android Application. Get the OFM App on " +
                        "\n\nGoogle Play: https://play.google.com/store/apps/details?id=za.co.solrovel.ofm&hl=en_US" +
                        "\nor" +
                        "\nApp Store: https://itunes.apple.com/za/app/ofm/id1098172140?mt=8");
                i.setType("text/plain");

                Intent shareIntent = Intent.createChooser(i, "Share " + item.getHeading() + " via..");

                // Collects share targets whose package name contains the filtered word, compared
                // case-insensitively, so the chooser leaves them out. An empty list excludes
                // nothing.
                List<ComponentName> remove = new ArrayList<>();

                // Queries with the plain send intent, not the chooser, so the matches are the apps
                // that could actually receive this text.
                List<ResolveInfo> resInfos = v.getContext().getPackageManager().queryIntentActivities(i, 0);

                if (!resInfos.isEmpty()) {
                    for (ResolveInfo resInfo : resInfos) {
                        String packageName = resInfo.activityInfo.packageName;

                        if (packageName.toLowerCase().contains("facebook")) {
                            remove.add(new ComponentName(packageName, resInfo.activityInfo.name));
                        }
                    }
                }

                // Exclude facebook
                shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, remove.toArray(new ComponentName[0]));

                v.getContext().startActivity(shareIntent);
            } else {
                // Construct an Intent as normal
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);

                i.putExtra(Intent.EXTRA_TEXT, item.getHeading()
                        + "\n\nShared via OFM Android Application. Get the OFM App on " +
                        "\n\nGoogle Play: https://play.google.com/store/apps/details?id=za.co.solrovel.ofm&hl=en_US" +
                        "\nor" +
                        "\nApp Store: https://itunes.apple.com/za/app/ofm/id1098172140?mt=8");
                // Each share inserts a new entry into the device image store. The returned URI
                // string is what the receiving app reads.
                // When the insert fails, null comes back and only the text is shared.
                String imagePath = MediaStore.Images.Media.insertImage(v.getContext().getContentResolver(), bitmap, "", null);
                if (imagePath != null) i.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                i.setType(imagePath != null ? "image/*" : "text/plain");

                Intent shareIntent = Intent.createChooser(i, "Share " + item.getHeading() + " via..");

                List<ComponentName> remove = new ArrayList<>();

                List<ResolveInfo> resInfos = v.getContext().getPackageManager().queryIntentActivities(i, 0);

                if (!resInfos.isEmpty()) {
                    for (ResolveInfo resInfo : resInfos) {
                        String packageName = resInfo.activityInfo.packageName;

                        if (packageName.toLowerCase().contains("facebook")) {
                            remove.add(new ComponentName(packageName, resInfo.activityInfo.name));
                        }
                    }
                }

                // Exclude facebook
                shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, remove.toArray(new ComponentName[0]));

                v.getContext().startActivity(shareIntent);
            }
        }
    }
}
