/*
 * Hosts the events pager and its tab strip, and runs the read-storage permission flow with styled
 * snackbars. The pager's adapter is built on the child fragment manager so its pages are nested in
 * this fragment. The permission methods and the result callback share the request code
 * REQUEST_READ_ACCESS, and each needs the view to exist, since every snackbar anchors to the tab
 * layout.
 */
package za.co.solrovel.ofm.Events;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import za.co.solrovel.ofm.R;

public class EventsFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code goes to super.
     */
    private static final int REQUEST_READ_ACCESS = 0;


    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        EventPagerAdapter adapterViewPager;
        // The child fragment manager ties the page fragments' lifecycle to this fragment rather
        // than to the activity.
        adapterViewPager = new EventPagerAdapter(this.getChildFragmentManager());
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpagerEvent);
        pager.setAdapter(adapterViewPager);

        TabLayout  tabLayout = (TabLayout)rootView.findViewById(R.id.tablayoutEvent);
        // Creates one tab per adapter page, labels it from getPageTitle, and keeps tab selection
        // and swiping in sync.
        tabLayout.setupWithViewPager(pager);

        return rootView;
    }

    //region SHOW/REQUEST STORAGE PERMISSIONS

    /**
     * Display a snackbar with a button to request the storage permission.
     */
    public void showStoragePermissionSnackbar() {

        // Create a material snackbar with message, action and button
        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.tablayoutEvent), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    // The snackbar is indefinite, so it stays until OK is tapped, which fires the
                    // same request as requestPermission.
                    @Override
                    public void onClick(View view) {
                        // Request the permission
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EventsFragment.REQUEST_READ_ACCESS);
                    }
                });

        //Set the background and text color here.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(),android.R.color.white));
        // Styles the message view, found by the snackbar_text id, with the primary color against
        // the white background set above.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Asks for read-storage access without showing a rationale; the answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_READ_ACCESS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(requestCode == REQUEST_READ_ACCESS){

            // An interrupted request delivers empty arrays, so the length is checked before
            // reading grantResults[0]; anything other than exactly one granted result is reported
            // as denied.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                // Permission has been granted.
                Snackbar snackbar= Snackbar.make(getView().findViewById(R.id.tablayoutEvent),"Read external storage permission granted. You can now share content." , Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(),android.R.color.white));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                snackbar.show();

            } else{
                // Permission request was denied.
                Snackbar snackbar= Snackbar.make(getView().findViewById(R.id.tablayoutEvent),"Permissions were not granted.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(),android.R.color.white));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                snackbar.show();
            }
        }
        else{
            // Pass any remaining codes through to super.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
