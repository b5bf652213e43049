/*
 * Turns a list of ScheduleItem into rows of the list_schedule layout. The fragments create it
 * empty, later swap in the downloaded list with setItems, and then call notifyDataSetChanged
 * themselves, because setItems does not. Each row loads the presenter image through the app's
 * shared image loader and shows "heading with presenter" and the time range. It shows a day label
 * only when getDay returns a non-empty string.
 */
package za.co.solrovel.ofm.OnAir;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<ScheduleRecyclerAdapter.ViewHolder> {

    /**
     * Held by reference, so a list passed in is not copied and later changes to it by the caller
     * appear on the next bind.
     */
    private List<ScheduleItem> items;


    public ScheduleRecyclerAdapter() {
        this.items = new ArrayList<>();
    }

    public ScheduleRecyclerAdapter(List<ScheduleItem> items) {
        this.items = items;
    }

    /**
     * Does not refresh the view, so the caller must notify the adapter afterwards.
     */
    public void setItems(List<ScheduleItem> items) {
        this.items = items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final NetworkImageView imgPresenter;
        private final TextView lblTitle;
        private final TextView lblDay;
        private final TextView lblTime;

        ViewHolder(View itemView) {
            super(itemView);
            imgPresenter = itemView.findViewById(R.id.scheduleWeekdayAvatar2);
            lblTitle = itemView.findViewById(R.id.scheduleWeekdayTitle2);
            // In onBindViewHolder, lblDay receives the time range and lblTime receives the day
            // label.
            lblDay = itemView.findViewById(R.id.scheduleWeekdayPresenter2);
            lblTime = itemView.findViewById(R.id.scheduleWeekdayTime2);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_schedule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        ScheduleItem item = items.get(position);

        holder.imgPresenter.setDefaultImageResId(R.drawable.image_placeholder);
        holder.imgPresenter.setErrorImageResId(R.drawable.image_broken);
        holder.imgPresenter.setImageUrl(item.getImageUrl(), AppController.getInstance().getImageLoader());
        holder.lblTitle.setText(item.getShowHeading() + " with " + item.getPresenter());
        // Hidden before every bind so that a recycled row which showed a day for an earlier item
        // does not keep showing it.
        holder.lblTime.setVisibility(View.GONE);
        // For a weekday "The Boom Box" item, the row shows its time range plus a second line
        // reading "Friday". An item with an empty day shows only the range.
        if (item.getDay().equals("")) {
            holder.lblDay.setText(item.getStartTime() + " - " + item.getEndTime());
        } else {
            holder.lblTime.setVisibility(View.VISIBLE);
            holder.lblDay.setText(item.getStartTime() + " - " + item.getEndTime());
            holder.lblTime.setText(item.getDay());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
