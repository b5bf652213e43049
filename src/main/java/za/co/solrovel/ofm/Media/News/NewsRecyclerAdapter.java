/*
 * Lists sections vertically: each ArticleSection becomes a row showing its header title, a nested
 * horizontal RecyclerView fed by its own ArticleListDataAdapter, and a button that opens
 * MoreNewsActivity with that row's articles. The section list is kept by reference and counts as
 * zero rows when null.
 */
package za.co.solrovel.ofm.Media.News;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import za.co.solrovel.ofm.Adapters.ArticleListDataAdapter;
import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.ArticleSection;
import za.co.solrovel.ofm.R;

public class NewsRecyclerAdapter extends RecyclerView.Adapter<NewsRecyclerAdapter.ItemRowHolder> {

    private ArrayList<ArticleSection> dataList;

    public NewsRecyclerAdapter(ArrayList<ArticleSection> dataList) {
        this.dataList = dataList;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout_ attributes on the row's root element are not
        // applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_media_item, null);
        ItemRowHolder mh = new ItemRowHolder(v);
        return mh;
    }

    /**
     * Each bind creates a new inner adapter and layout manager, so a recycled row drops the
     * previous section's articles.
     */
    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, final int position) {

        String sectionName = dataList.get(position).getHeaderTitle();

        final ArrayList<Article> singleSectionItems = dataList.get(position).getAllItemsInSection();

        itemRowHolder.itemTitle.setText(sectionName);

        ArticleListDataAdapter itemListDataAdapter = new ArticleListDataAdapter(singleSectionItems);

        itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
        itemRowHolder.recycler_view_list.setHasFixedSize(true);
        itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(null, LinearLayoutManager.HORIZONTAL, false));
        itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

        // Every row's button opens MoreNewsActivity titled LOCAL with the local news base URL,
        // whatever its position, along with that row's own articles. position is the one captured
        // at bind time.
        itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url;
                ArrayList<Article> articles;
                if(position!=0){
                    url = v.getContext().getResources().getString(R.string.api_localnews_10);
                    articles = dataList.get(position).getAllItemsInSection();
                }
                else{
                    url = v.getContext().getResources().getString(R.string.api_localnews_10);
                    articles = dataList.get(position).getAllItemsInSection();
                }

                Intent intent = new Intent(v.getContext(), MoreNewsActivity.class);
                intent.putExtra("title", "LOCAL");
                intent.putExtra("url", url);
                intent.putExtra("articles", articles);

                v.getContext().startActivity(intent, null);
            }
        });

    }

    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Finds the title, inner list and button once per inflated row, so binds skip the lookups.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView itemTitle;

        protected RecyclerView recycler_view_list;
        protected Button btnMore;

        public ItemRowHolder(View view) {
            super(view);

            this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);

            this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);

            this.btnMore = (Button) view.findViewById(R.id.btnMore);
        }

    }
}
