package za.co.solrovel.ofm.OnAir;

/**
 * Loads the complete schedule and keeps only Saturday entries (ScheduleType 1).
 */
public class SaturdaysFragment extends SundaysFragment {

    public static SaturdaysFragment newInstance() {
        return new SaturdaysFragment();
    }

    @Override
    int scheduleType() {
        return 1;
    }
}
