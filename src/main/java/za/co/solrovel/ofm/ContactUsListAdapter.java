/*
 * Builds one list row per title, pairing the title at a position with the drawable resource id at
 * the same index of a parallel array. The item count comes from titles, which are handed to
 * ArrayAdapter.
 */
package za.co.solrovel.ofm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ContactUsListAdapter extends ArrayAdapter<String> {
    private final String[] titles;
    private final Integer[] imageId;

    public ContactUsListAdapter(Activity context, String[] titles, Integer[] imageId) {
        super(context, R.layout.list_contact_studio, titles);
        this.titles = titles;
        this.imageId = imageId;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and the recycled view argument is not reused;
        // imageId needs an entry for every title index.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.list_contact_studio, null, true);

        TextView txtTitle = rowView.findViewById(R.id.txt);

        ImageView imageView = rowView.findViewById(R.id.img);
        txtTitle.setText(titles[position]);

        imageView.setImageResource(imageId[position]);
        return rowView;
    }
}
