package za.co.solrovel.ofm.OnAir;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import za.co.solrovel.ofm.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FrequenciesFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FrequenciesFragment extends Fragment {

    public FrequenciesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FrequenciesFragment.
     */
    public static FrequenciesFragment newInstance() {
        FrequenciesFragment fragment = new FrequenciesFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_frequencies, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Runtime.getRuntime().gc();
    }
}
