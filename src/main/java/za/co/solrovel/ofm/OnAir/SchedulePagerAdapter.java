/*
 * Feeds three schedule pages to a ViewPager. It builds a fresh weekday, Saturday or Sunday
 * fragment for each position and labels each page from titles at the same index.
 */
package za.co.solrovel.ofm.OnAir;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class SchedulePagerAdapter extends FragmentStatePagerAdapter {

    public SchedulePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return WeekdaysFragment.newInstance();
            case 1:
                return SaturdaysFragment.newInstance();
            case 2:
                return SundaysFragment.newInstance();
            // Positions outside 0–2 fall back to the weekday page.
            default:
                return WeekdaysFragment.newInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexed directly, so this relies on getCount keeping positions within the three titles.
        return titles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }

    String titles[] = new String[]{"WEEKDAYS", "SATURDAY", "SUNDAY"};

}
