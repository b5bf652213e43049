/*
 * Fills list rows from three parallel arrays: a heading, a subheading and an image URL for each
 * row. The row count comes from the heading array passed to ArrayAdapter, so the other two arrays
 * must be at least that long.
 */
package za.co.solrovel.ofm.listenlive;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

public class StreamListAdapter extends ArrayAdapter<String> {

    private final String[] heading;
    private final String[] sub;
    private final String[] imageId;

    public StreamListAdapter(Activity context, String[] heading, String[] sub, String[] imageId) {
        // The layout given to the superclass is used only by ArrayAdapter's default getView, which
        // is overridden below.
        super(context, R.layout.list_contact_studio, heading);

        this.heading = heading;
        this.sub = sub;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A new list_streams row is inflated on every call; the recycled view argument is not
        // used.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_streams, null, true);

        //this code gets references to objects in the list_streams layout
        TextView txtTitle = (TextView) rowView.findViewById(R.id.lblHeading);
        TextView txtSub = (TextView) rowView.findViewById(R.id.lblSubHeading);
        NetworkImageView imageView = (NetworkImageView) rowView.findViewById(R.id.img);

        //this code sets the values of the objects to values from the arrays

        txtTitle.setText(heading[position]);
        txtSub.setText(sub[position]);

        // NetworkImageView shows the placeholder while the URL loads and the broken-image drawable
        // if the load fails, using the app-wide ImageLoader.
        imageView.setDefaultImageResId(R.drawable.image_placeholder);
        imageView.setErrorImageResId(R.drawable.image_broken);//error image
        imageView.setImageUrl(imageId[position], AppController.getInstance().getImageLoader());

        return rowView;

    }
}
