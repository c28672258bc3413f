/*
 * Lists ad records as cells with title, price, time since creation and the first image, loaded
 * asynchronously through ParseImageUtils. All text is set during binding, and the view is tagged
 * with its record so image callbacks arriving after the cell was rebound are dropped. A tap hands
 * the record at the holder's current position to the MyAdListener, if one was given.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ParseImageUtils;

import java.util.List;

public class MyAdsAdapter extends RecyclerView.Adapter<MyAdsAdapter.MyAdHolder> {

    private List<ParseObject> items;
    private MyAdListener listener;

    public MyAdsAdapter(List<ParseObject> items, MyAdListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(MyAdHolder holder, int position) {
        final ParseObject item = items.get(position);

        // LABELS
        holder.titleView.setTypeface(Configs.titilliumSemibold);
        holder.titleView.setText(item.getString(Configs.keyTitle));

        holder.priceView.setTypeface(Configs.titilliumRegular);
        // Currency text and number are joined with no separator; for example, a currency of "$"
        // and a price of 25 stored as an integer give "$25".
        String price = item.getString(Configs.keyCurrency) + item.getNumber(Configs.keyPrice);
        holder.priceView.setText(price);

        holder.dateView.setTypeface(Configs.titilliumRegular);
        holder.dateView.setText(Configs.formatTimeAgo(item.getCreatedAt()));

        // On failure the logo is shown in place of the ad's image. A row recycled for another ad
        // before the image arrives drops it.
        holder.itemView.setTag(item);
        ParseImageUtils.loadImage(item, Configs.keyImage1, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (holder.itemView.getTag() != item) return;
                holder.imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure() {
                if (holder.itemView.getTag() != item) return;
                holder.imageView.setImageResource(R.drawable.logo);
            }
        });
    }

    @Override
    public MyAdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_ad, parent, false);
        return new MyAdHolder(view);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * The holder keeps no reference to its record; a click reads it from items at the holder's
     * current position.
     */
    class MyAdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView titleView;
        private TextView priceView;
        private TextView dateView;

        public MyAdHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            imageView = itemView.findViewById(R.id.ima_picture_ivv);
            titleView = itemView.findViewById(R.id.ima_title_tvv);
            priceView = itemView.findViewById(R.id.ima_price_tvv);
            dateView = itemView.findViewById(R.id.ima_date_tvv);

        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition reflects the cell's place in the list at tap time.
                ParseObject item = items.get(getAdapterPosition());
                listener.onMyAdClick(item);
            }
        }
    }

    /**********************************
     * MyAdListener
     **********************************/
    public interface MyAdListener {
        /**
         * Receives the ad record itself, not its position.
         */
        public void onMyAdClick(ParseObject item);
    }
}
