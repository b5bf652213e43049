/*
 * Inflates a layout holding a pager and tabs, gives the pager a SchedulePagerAdapter built on the
 * child fragment manager, and links the tabs to the pager. Using the child manager ties the page
 * fragments to this fragment, so they are removed along with it. The adapter is rebuilt each time
 * the view is created.
 */
package za.co.solrovel.ofm.OnAir;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import za.co.solrovel.ofm.R;

/**
 * The schedule's tabs: weekdays, Saturday and Sunday.
 */
public class SchedulesFragment extends Fragment {

    public static SchedulesFragment newInstance() {
        return new SchedulesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedules, container, false);
        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(new SchedulePagerAdapter(getChildFragmentManager()));
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
        return view;
    }
}
