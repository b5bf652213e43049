/*
 * Volley image callback tied to one WinActivity. It shows the loaded bitmap in that activity's
 * imgImage view, or the broken-image drawable on error, and then calls the activity's load with
 * the heading and content given when it was built.
 */
package za.co.solrovel.ofm.Competitions;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import za.co.solrovel.ofm.R;

class ImageLoadListener implements ImageLoader.ImageListener {

    final WinActivity winActivity;
    final String heading;
    final String content;
    ImageLoadListener(WinActivity activity, String Heading, String Content)
    {
        winActivity = activity;
        heading = Heading;
        content = Content;
    }

    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        ImageView imgImage =(ImageView) winActivity.findViewById(R.id.imgImage);
        // Volley can call this first with no bitmap while the image is still loading. Skipping
        // that call means load only runs once the real bitmap arrives.
        if (response.getBitmap() != null) {
            imgImage.setImageBitmap(response.getBitmap());

            ScrollView view = (ScrollView) winActivity.findViewById(R.id.scrollView);
            view.setFocusableInTouchMode(true);
            view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            winActivity.load(heading,content,winActivity.getIntent());
        }


    }

    public void onErrorResponse(VolleyError error) {
        ((ImageView) winActivity.findViewById(R.id.imgImage)).setImageResource(R.drawable.image_broken);

        winActivity.load(heading,content,winActivity.getIntent());
    }
};
