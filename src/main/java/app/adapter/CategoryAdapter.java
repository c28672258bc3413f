/*
 * Lists Parse category records as cells showing the category name in upper case and an image
 * fetched through ParseImageUtils, with a spinner while it loads. Each holder tags its view with
 * the category it is showing, and the image callbacks compare against that tag so a late answer
 * for a recycled cell is ignored. A tap hands the category at the holder's current position to the
 * CategoryListener, if one was given.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ParseImageUtils;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    private List<ParseObject> items;
    private CategoryListener listener;

    public CategoryAdapter(List<ParseObject> items, CategoryListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        ParseObject item = items.get(position);

        holder.titleView.setTypeface(Configs.quicksandBold);

        String mainTitle = item.getString(Configs.keyCategory);
        // Upper-casing uses the device's default locale.
        holder.titleView.setText(mainTitle.toUpperCase());
        holder.loadImage(position);
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_category, parent, false);
        return new CategoryHolder(item);
    }

    @Override
    public int getItemCount() {
        return (items!=null)?items.size():0;
    }

    public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ImageView imageView;
        private ProgressBar progressBar;

        public CategoryHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = itemView.findViewById(R.id.ibc_title_tv);
            imageView = itemView.findViewById(R.id.ibc_image_iv);
            progressBar = itemView.findViewById(R.id.ibc_loading_pb);
        }

        private void loadImage(int position){
            // The spinner stays visible until either callback hides it. A cell recycled for another
            // category before the image arrives drops it.
            progressBar.setVisibility(View.VISIBLE);
            final ParseObject category = items.get(position);
            // Both callbacks below compare this tag by identity, so it must be the same object
            // taken from items.
            itemView.setTag(category);

            ParseImageUtils.loadImage(category, Configs.keyImage, new ParseImageUtils.ImageCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (itemView.getTag() != category) return;
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure() {
                    if (itemView.getTag() != category) return;
                    progressBar.setVisibility(View.GONE);
                    // Clears any bitmap the recycled cell kept from an earlier category instead of
                    // leaving it in place.
                    imageView.setImageBitmap(null);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (listener!=null){
                // Uses the position at tap time, which follows later insertions and removals.
                ParseObject item = items.get(getAdapterPosition());
                listener.onCategoryClick(item);
            }
        }
    }

    /**********************************
     * Category Listener
     **********************************/
    public interface CategoryListener {
        /**
         * Receives the category record itself, not its position.
         */
        public void onCategoryClick(ParseObject item);
    }
}
