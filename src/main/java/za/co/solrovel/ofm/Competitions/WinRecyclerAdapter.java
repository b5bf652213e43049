/*
 * Binds a list of Win items into large cards, each showing a network image, a heading and two
 * buttons. Tapping the card or the explore button opens WinActivity with the item's fields as
 * extras. The share button passes a bitmap, loaded in the background during binding, to
 * getBitmapAndShare. That method first checks read-storage permission and, if it is missing, hands
 * the request to the WinFragment tagged win_fragment; otherwise it opens a share chooser,
 * attaching the image when the bitmap has arrived.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.MainActivity;
import za.co.solrovel.ofm.R;

public class WinRecyclerAdapter extends RecyclerView.Adapter<WinRecyclerAdapter.ViewHolder>{

    /**
     * Backing list read by getItemCount and onBindViewHolder; the list constructor and setItems
     * store the given reference by plain assignment.
     */
    private List<Win> items;
    /**
     * Card margin in pixels, recomputed from screen density each time a holder is created and
     * applied only to the last item's card.
     */
    private int margin;

    public WinRecyclerAdapter() {
        items = new ArrayList<>();
    }

    public WinRecyclerAdapter(List<Win> items) {
        this.items = items;
    }

    /**
     * Replaces the list without notifying observers, so callers must call notifyDataSetChanged or
     * similar afterwards for the view to update.
     */
    public void setItems( List<Win> items){
        this.items=items;
    }

    /**
     * Caches the card's child views once per inflated layout so binding does not repeat
     * findViewById; share and explore are the layout's btnAction1 and btnAction2.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final NetworkImageView imgImage;
        private final TextView lblTitle;
        private final TextView lblSubTitle;
        private final TextView btnShare;
        private final TextView btnExplore;

        ViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.card);
            imgImage = v.findViewById(R.id.imgImage);
            lblTitle = v.findViewById(R.id.lblTitle);
            lblSubTitle = v.findViewById(R.id.lblSubTitle);
            btnShare = v.findViewById(R.id.btnAction1);
            btnExplore = v.findViewById(R.id.btnAction2);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_large_buttons,parent,false);
        float density = v.getContext().getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, rounding to nearest: at density 2.75, 8 * 2.75 + 0.5 = 22.5,
        // which truncates to 22.
        margin = (int)(8 * density+0.5f);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Win win = items.get(position);

        // Only the last position gets fresh layout params with the margin on all four sides; other
        // positions keep whatever params their card already has.
        if (position == items.size() - 1)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(margin, margin, margin, margin);
            holder.card.setLayoutParams(params);
        }

        holder.imgImage.setDefaultImageResId(R.drawable.image_placeholder);
        holder.imgImage.setErrorImageResId(R.drawable.image_broken);

        String imageUrl = win.getImage().replace("http://", "https://");
        holder.imgImage.setImageUrl(imageUrl, AppController.getInstance().getImageLoader());

        holder.lblTitle.setText(win.getHeading());
        holder.lblSubTitle.setVisibility(View.GONE);

        // One-element array so the image listener below can store the bitmap and the share click
        // listener can read it later; it stays null if the load fails or has not finished when
        // share is tapped, which sends getBitmapAndShare down its text-only branch.
        final Bitmap[] bitmap = new Bitmap[1];

        // Load the bitmap in the background so it can be attached when sharing
        AppController.getInstance().getImageLoader().get(win.getImage(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call onResponse first with a null bitmap while the
                // request is still in flight, so only a non-null bitmap is kept.
                if(response.getBitmap()!=null){
                    bitmap[0] = response.getBitmap();
                }

            }
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });



        // Same extras as a card tap.
        holder.btnExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), WinActivity.class);
                intent.putExtra("TID",win.getTid());
                intent.putExtra("image",win.getImage());
                intent.putExtra("heading",win.getHeading());
                intent.putExtra("content",win.getContent());
                intent.putExtra("fields",win.getFields());
                v.getContext().startActivity(intent,null);
            }
        });

        // Show Share chooser
        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the bitmap at tap time rather than bind time, so a load that completes
                // after binding is still used.
                getBitmapAndShare(bitmap[0], view, win);
            }
        });


        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), WinActivity.class);
                intent.putExtra("TID",win.getTid());
                intent.putExtra("image",win.getImage());
                intent.putExtra("heading",win.getHeading());
                intent.putExtra("content",win.getContent());
                intent.putExtra("fields",win.getFields());
                v.getContext().startActivity(intent,null);
            }
        });

    }

     @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shares the heading plus a fixed invitation text through the system chooser. When permission
     * is missing nothing is shared here; the user has to tap share again once the permission has
     * been granted.
     */
    private void getBitmapAndShare(Bitmap bitmap, View v, Win win) {

        //Share bitmap
        int result = ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {

            // Both branches cast the view's context to an Activity and then to MainActivity, and
            // look up the fragment tagged win_fragment and cast it to WinFragment, so that
            // fragment must be attached under that tag.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) v.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                //Request permission through snackbar in WinFragment
                ((WinFragment) ((MainActivity) v.getContext()).getSupportFragmentManager().findFragmentByTag("win_fragment")).showStoragePermissionSnackbar();

            } else {
                //Request the permission directly through WinFragment
                ((WinFragment) ((MainActivity) v.getContext()).getSupportFragmentManager().findFragmentByTag("win_fragment")).requestPermission();
            }
        }

        else {
            // Permission has already been granted, we may continue.

            if(bitmap==null){
                // Text-only branch: no image was loaded, so the intent carries only EXTRA_TEXT
                // with a plain text type.
                Log.d("OFM SHARE GETBITMAP", "Bitmap data source returned success, but bitmap null.");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, win.getHeading() + "\n\n" + "Shared via OFM Android Application. Get the OFM App on \n\nGoogle Play: https://play.google.com/store/apps/details?id=com.example.app&hl=en_US\nor\nApp Store: https://itunes.apple.com/app/id0000000000?mt=8");
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, "Share " + win.getHeading() + " via..");
                List<ComponentName> alreadyAdded = new ArrayList<>();
                //Exclude Facebook from the chooser
                List<ResolveInfo> resolved = v.getContext().getPackageManager().queryIntentActivities(sendIntent, 0);
                // Walks the activities able to handle sendIntent and collects each one whose
                // lowercased package name contains the filter string; the list becomes the
                // chooser's components to hide.
                for (ResolveInfo resInfo : resolved) {
                    String packageName = resInfo.activityInfo.packageName;

                    if (packageName.toLowerCase().contains("facebook")) {
                        ComponentName name = new ComponentName(packageName, resInfo.activityInfo.name);
                        alreadyAdded.add(name);
                    }
                }

                // Exclude the item from the sharing intent.
                shareIntent.putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        alreadyAdded.toArray(new ComponentName[0]));

                // The chooser intent, not sendIntent, is started so the user picks the target and
                // the exclusion list applies.
                v.getContext().startActivity(shareIntent);

            }
            else {
                // Image branch: same text, plus the bitmap written to the media store and attached
                // as a stream URI.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,  win.getHeading() + "\n\n" + "Shared via OFM Android Application. Get the OFM App on \n\nGoogle Play: https://play.google.com/store/apps/details?id=com.example.app&hl=en_US\nor\nApp Store: https://itunes.apple.com/app/id0000000000?mt=8");
                // insertImage adds a new copy of the bitmap to the shared media store on every
                // share, and returns null if the insert fails; then only the text is shared.
                String imagePath = MediaStore.Images.Media.insertImage(v.getContext().getContentResolver(), bitmap, "", null);
                if (imagePath != null) sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                sendIntent.setType(imagePath != null ? "image/*" : "text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, "Share " + win.getHeading() + " via..");
                List<ComponentName> alreadyAdded = new ArrayList<>();
                //Exclude Facebook from the chooser
                List<ResolveInfo> resolved = v.getContext().getPackageManager().queryIntentActivities(sendIntent, 0);
                // Resolved against sendIntent after its type is set, so which activities are found
                // depends on whether an image was attached.
                for (ResolveInfo resInfo : resolved) {
                    String packageName = resInfo.activityInfo.packageName;

                    if (packageName.toLowerCase().contains("facebook")) {
                        ComponentName name = new ComponentName(packageName, resInfo.activityInfo.name);
                        alreadyAdded.add(name);
                    }
                }

                // Exclude the item from the sharing intent.
                shareIntent.putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        alreadyAdded.toArray(new ComponentName[0]));

                v.getContext().startActivity(shareIntent);
            }

        }
    }

}
