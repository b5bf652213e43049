/*
 * Shows the competitions section as a tab strip over a ViewPager whose pages come from
 * CompetitionPagerAdapter, and runs a storage permission request with Snackbar feedback.
 * showStoragePermissionSnackbar explains the need and asks only when the user taps OK, while
 * requestPermission asks at once. Both send the same request code, so onRequestPermissionsResult
 * can answer with a granted or refused message. Every Snackbar is anchored to the tab layout and
 * styled with a white background and primary-colour text.
 */
package za.co.solrovel.ofm.Competitions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import za.co.solrovel.ofm.R;

public class CompetitionFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code sent with the storage permission request. onRequestPermissionsResult uses it to
     * pick out this fragment's result from any other.
     */
    private static final int REQUEST_READ_ACCESS = 0;

    public static CompetitionFragment newInstance() {
        return new CompetitionFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_events, container, false);

        //use an adapter to load the fragments in each tab
        CompetitionPagerAdapter pagerAdapter = new CompetitionPagerAdapter(getChildFragmentManager());

        // The adapter is built on the child fragment manager, so the page fragments belong to this
        // fragment rather than to the activity.
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpagerEvent);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tablayoutEvent);
        // Tabs are created from the adapter's getCount and getPageTitle, so a count of one gives a
        // single tab.
        tabLayout.setupWithViewPager(viewPager);



        return view;
    }

    /**
     * Uses getView(), so it may only be called while this fragment's view exists, between
     * onCreateView and onDestroyView. The Snackbar stays until the user taps OK.
     */
    public void showStoragePermissionSnackbar() {

        // Snack-Bar to ask for permission
        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.tablayoutEvent), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);
            }
        });
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        // snackbar_text is the id of the Snackbar's message TextView; it is looked up so its
        // colour can be set.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        snackbar.show();
    }

    public void requestPermission(){
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_READ_ACCESS) {
            // Handle other permission request results
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Check if permissions were granted or not
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Read external storage permission granted. Show success message
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.tablayoutEvent), "Read external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                snackbar.show();
            } else {
                // Also reached when grantResults is empty, which the platform reports when the
                // request is interrupted, because the check above needs exactly one result that is
                // granted.
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.tablayoutEvent), "Permissions were not granted.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                snackbar.show();
            }
        }
    }
}
