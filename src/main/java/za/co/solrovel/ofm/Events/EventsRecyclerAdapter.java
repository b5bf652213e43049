/*
 * Binds a list of Event objects to cards in a RecyclerView, using a large card for the first
 * position and a medium card for every other position. Each bind loads the event image into the
 * card through the shared Volley ImageLoader from AppController. It also starts a second request
 * for the same URL and keeps the returned bitmap for sharing. Tapping the card logs an analytics
 * selection and opens EventActivity with a shared-element image transition. Tapping the share
 * button checks storage permission, then opens a share chooser with the heading text and, when
 * available, the image. The click paths cast the view's context to FragmentActivity and
 * MainActivity, so the adapter only works inside such an activity.
 */
package za.co.solrovel.ofm.Events;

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
import za.co.solrovel.ofm.EventActivity;
import za.co.solrovel.ofm.MainActivity;
import za.co.solrovel.ofm.R;

public class EventsRecyclerAdapter extends RecyclerView.Adapter<EventsRecyclerAdapter.ViewHolder> {

    /**
     * Bottom margin in pixels for the last card, computed from 16 dp each time a view holder is
     * created; it stays 0 until onCreateViewHolder has run once.
     */
    private int margin;
    /**
     * Read directly by getItemCount and onBindViewHolder; the constructor and setItems store the
     * caller's list reference and call no notify method, so the list shown only refreshes when the
     * caller triggers one.
     */
    private List<Event> items;

    /**
     * Caches the card's child views once per inflated layout; both card layouts must contain these
     * ids, because the share button is looked up as btnAction1 and a missing id would fail on
     * first bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View card;
        private final NetworkImageView imgImage;
        private final TextView lblTitle, lblSubTitle, lblTeaser;
        private final TextView btnShare;

        ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card);
            imgImage = (NetworkImageView) view.findViewById(R.id.imgImage);
            lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblSubTitle = (TextView) view.findViewById(R.id.lblSubTitle);
            lblTeaser = (TextView) view.findViewById(R.id.lblTeaser);
            btnShare = (TextView) view.findViewById(R.id.btnAction1);
        }
    }

    public EventsRecyclerAdapter() {
        this.items = new ArrayList<Event>();
    }

    public EventsRecyclerAdapter(List<Event> items) {
        this.items = items;
    }

    public void setItems(List<Event> data) {
        this.items = data;
    }

    @Override
    public EventsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_large_buttons, parent, false);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_medium_buttons, parent, false);
        }
        // Converts 16 dp to pixels, rounding to the nearest pixel: at density 2.625 it gives 16 ×
        // 2.625 + 0.5 = 42.5, truncated to 42 px; at density 1.5 it gives 24.5, truncated to 24
        // px.
        margin = (int) (16 * v.getContext().getResources().getDisplayMetrics().density + 0.5f);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Event event = items.get(position);

        // Only the final item gets the bottom margin, so the list ends with space below the last
        // card; other positions keep the layout's own parameters.
        if (position == items.size() - 1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0,0, margin);
            holder.card.setLayoutParams(params);
        }

        holder.imgImage.setDefaultImageResId(R.drawable.image_placeholder);
        holder.imgImage.setErrorImageResId(R.drawable.image_broken);
        // NetworkImageView shows the placeholder while loading and the broken-image drawable if
        // the request fails.
        holder.imgImage.setImageUrl(event.getImage(), AppController.getInstance().getImageLoader());

        holder.lblTitle.setText(event.getHeading());
        holder.lblSubTitle.setText(event.getDate());
        // The date is written but the subtitle is hidden, so it is never visible on the card.
        holder.lblSubTitle.setVisibility(View.GONE);

        // Event content is HTML, rendered with legacy mode so block elements are separated by
        // blank lines in the teaser.
        holder.lblTeaser.setText(Html.fromHtml(event.getContent(), Html.FROM_HTML_MODE_LEGACY));

        // Holds the loaded image so the share button can attach it
        final Bitmap[] bitmap = new Bitmap[1];

        // A second request for the same URL, separate from the NetworkImageView load, whose only
        // job is to fill bitmap[0] for the share button.
        AppController.getInstance().getImageLoader().get(event.getImage(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap x = response.getBitmap();

                // Volley may call onResponse immediately with no bitmap before the real load
                // finishes, so only a non-null result is stored.
                if (x != null) {
                    bitmap[0] = x;
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads bitmap[0] at click time, so a tap before the image has loaded shares text
                // only.
                getBitmapAndShare(bitmap[0], v, event);
            }
        });

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explore(v, event, holder.imgImage);
            }
        });
    }

    /**
     * Logs a select-content analytics event, then opens EventActivity with the event's fields as
     * string extras; the image view is paired with the transition name "image" so it animates into
     * the detail screen. The context must be a FragmentActivity or the cast fails.
     */
    public void explore(View view, Event event, NetworkImageView imgImage) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sel_event");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Card - Event");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "media_event");

        AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Intent i = new Intent(view.getContext(), EventActivity.class);
        i.putExtra("image", event.getImage());
        i.putExtra("heading", event.getHeading());
        i.putExtra("date", event.getDate());
        i.putExtra("venue", event.getVenue());
        i.putExtra("content", event.getContent());
        Pair<View, String> pair = Pair.create((View) imgImage, "image");
        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((FragmentActivity) view.getContext(), pair);
        view.getContext().startActivity(i, activityOptionsCompat.toBundle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shares an event only when storage read permission is already granted; otherwise it asks the
     * fragment tagged "events_fragment" in MainActivity to show a rationale or request the
     * permission, and returns without sharing. In both share branches the chooser gets the heading
     * plus fixed promotional text, and packages matching the excluded name are removed from the
     * target list.
     */
    private void getBitmapAndShare(Bitmap bitmap, View view, Event event) {
        //For sharing an event, READ_EXTERNAL_STORAGE is required to get access to the image file
        if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before, in which case a snackbar
            // explains the need instead of prompting again immediately.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) view.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //Notify the user that read access is required
                EventsFragment eventsFragment = (EventsFragment) ((MainActivity) view.getContext()).getSupportFragmentManager().findFragmentByTag("events_fragment");
                eventsFragment.showStoragePermissionSnackbar();
            }
            else {
                //Request the permission
                EventsFragment eventsFragment = (EventsFragment) ((MainActivity) view.getContext()).getSupportFragmentManager().findFragmentByTag("events_fragment");
                eventsFragment.requestPermission();
            }
        }
        else {
            //Permission has been granted
            //Log share event
            Bundle bundle = new Bundle();
            bundle.putString("action_id", "touch_share_event");
            bundle.putString("action_title", "Share Event");
            AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);

            // No bitmap yet, either because the load failed or has not finished, so only plain
            // text is shared.
            if (bitmap == null) {
                //It looks like the the Bitmap couldn't be downloaded
                Log.d("OFM SHARE GETBITMAP", "Bitmap data source returned success, but bitmap null.");
                
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_TEXT, event.getHeading() + "" +
                        "\n" +
                        "\n" + "Shared via OFM Android Application. " +
                        "Get the OFM App on " +
                        "\n\nGoogle Play: https://play.google.com/store/apps/details?id=za.co.solrovel.ofm&hl=en_US\n" +
                        "or\n" +
                        "App Store: https://itunes.apple.com/za/app/ofm/id1098172140?mt=8");

                intent.setType("text/plain");

                Intent openInChooser = Intent.createChooser(intent, "Share " + event.getHeading() + " via..");

                // Lists every activity able to handle the inner send intent, so the matching ones
                // can be named in the chooser's exclusion list.
                List<ResolveInfo> resInfo = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
                List<ComponentName> exclComponents = new ArrayList<ComponentName>();

                for (int i = 0; i < resInfo.size(); i++) {
                    // Exclude Facebook targets from the chooser
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;
                    // The package name is lower-cased before the substring test, so the match
                    // ignores case.
                    if (packageName.toLowerCase().contains("facebook")) {
                        ComponentName componentName = new ComponentName(packageName, ri.activityInfo.name);
                        exclComponents.add(componentName);
                    }
                }

                // The chooser reads EXTRA_EXCLUDE_COMPONENTS to hide those targets; an empty array
                // hides nothing.
                openInChooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclComponents.toArray(new ComponentName[0]));

                view.getContext().startActivity(openInChooser);
            }
            else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_TEXT, event.getHeading() + "" +
                        "\n" +
                        "\n" + "Shared via OFM Android Application. " +
                                "Get the OFM App on " +
                        "\n\nGoogle Play: https://play.google.com/store/apps/details?id=za.co.solrovel.ofm&hl=en_US\n" +
                                "or\n" +
                        "App Store: https://itunes.apple.com/za/app/ofm/id1098172140?mt=8");

                // When the insert fails, null comes back and only the text is shared.
                String imagePath = MediaStore.Images.Media.insertImage(view.getContext().getContentResolver(), bitmap, "", null);
                if (imagePath != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));

                intent.setType(imagePath != null ? "image/*" : "text/plain");

                Intent openInChooser = Intent.createChooser(intent, "Share " + event.getHeading() + " via..");

                List<ResolveInfo> resInfo = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
                List<ComponentName> exclComponents = new ArrayList<ComponentName>();

                for (int i = 0; i < resInfo.size(); i++) {
                    // Exclude Facebook targets from the chooser
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;
                    if (packageName.toLowerCase().contains("facebook")) {
                        ComponentName componentName = new ComponentName(packageName, ri.activityInfo.name);
                        exclComponents.add(componentName);
                    }
                }

                openInChooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclComponents.toArray(new ComponentName[0]));

                view.getContext().startActivity(openInChooser);
            }
        }
    }

    //Position 0 uses the large card layout (type 0), all other positions the medium one (type 1)
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

}
