/*
 * Shows a list of traffic updates under a fixed header row, so the list always has one more row
 * than there are items. getItemViewType marks position 0 as the header and every later row as an
 * item. onCreateViewHolder uses that type to inflate the header layout or the update layout.
 * onBindViewHolder fills only the item rows, reading the backing list one index lower than the row
 * position.
 */
package za.co.solrovel.ofm.Traffic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.R;

public class TrafficRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked again in onCreateViewHolder, so the
     * two methods must use the same values.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private List<TrafficUpdateItem> items;

    public TrafficRecyclerAdapter() {
        items = new ArrayList<>();
    }

    public TrafficRecyclerAdapter(List<TrafficUpdateItem> items) {
        this.items = items;
    }

    /**
     * Only swaps the list reference; no change notification is sent from here, so the visible rows
     * follow the new list only once the RecyclerView is told the data changed.
     */
    public void setItems(List<TrafficUpdateItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View v;

        // getItemViewType returns only these two codes, so one of the branches always runs and the
        // holder returned is not null.
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_traffic_item_header, parent, false);
            viewHolder = new ViewHolderHeader(v);

        } else if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_traffic_item_update, parent, false);
            viewHolder = new ViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header holders need no data, so only update rows are bound.
        if (holder instanceof ViewHolder){
            // Position 0 is the header, so items are offset by one
            TrafficUpdateItem item = items.get(position - 1);

            ViewHolder viewHolder = (ViewHolder) holder;
            // The number shown is the row position, so with a header at 0 the first update reads
            // "1." and comes from items.get(0).
            viewHolder.lblPosition.setText(position + ".");
            viewHolder.lblTitle.setText(item.getContent());
            viewHolder.lblArea.setText(item.getArea());
        }

    }

    @Override
    public int getItemViewType(int position) {

        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header; for example, three updates give a count of 4, with rows 1
        // to 3 mapped to indexes 0 to 2.
        return items.size() + 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }


    public class ViewHolderHeader extends RecyclerView.ViewHolder{

        ViewHolderHeader(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView lblPosition;
        private final NetworkImageView imgAlbumArt;
        private final TextView lblTitle;
        private final TextView lblArea;

        /**
         * The update's content goes into the view with id lblSong and its area into lblArtist.
         */
        ViewHolder(View itemView) {
            super(itemView);

            lblPosition = (TextView) itemView.findViewById(R.id.lblPosition);
            imgAlbumArt = (NetworkImageView) itemView.findViewById(R.id.imgAlbum);
            lblTitle = (TextView) itemView.findViewById(R.id.lblSong);
            lblArea = (TextView) itemView.findViewById(R.id.lblArtist);
        }
    }

}
