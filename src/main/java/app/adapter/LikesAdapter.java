/*
 * Shows like records as cells, each needing a background fetch of the liked user before it can be
 * filled. bind only starts that fetch; the callback then sets the remove button and either fills
 * name, age and photo through bindAd or marks the cell unavailable when the fetch fails or the
 * user is flagged as reported. The view's tag holds the like being shown and each asynchronous
 * callback checks it, so answers arriving after the holder was rebound are dropped. Taps on the
 * cell and on the remove icon go to the LikeListener.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ParseImageUtils;

import java.util.List;

/**
 * Each item is a like. The liked user (named ad here) is reached through keyUserLike and fetched
 * per row before anything is shown.
 */
public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.LikeHolder> {

    private List<ParseObject> items;
    private LikeListener listener;

    public LikesAdapter(List<ParseObject> items, LikeListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(LikeHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public LikeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_likes, parent, false);
        return new LikeHolder(view);
    }

    class LikeHolder extends  RecyclerView.ViewHolder{

        private ImageView imageView;
        private RelativeLayout container;
        private TextView priceView;
        private TextView titleView;
        private ImageView removeButton;

        public LikeHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        /**
         * Disables the container so its click listener no longer fires; the image and the remove
         * button keep whatever they had.
         */
        private  void showUnavailable(){
            titleView.setText("N/A");
            priceView.setText("N/A");
            container.setEnabled(false);
        }

        private void bindAd(final ParseObject ad){
            // Re-enables a container that showUnavailable may have disabled for a like this holder
            // showed earlier.
            container.setEnabled(true);

            // The liked user's first name, upper-cased, and age, as the users list's cell shows
            // them. For example, "ana maría" aged 29 gives "ANA" and "29".
            titleView.setText(ad.getString(Configs.UserFullName).split(" ")[0].toUpperCase());
            // String concatenation turns the Number into its text form.
            priceView.setText("" + ad.getNumber(Configs.UserAge));

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Only the liked user's object id is passed on, not the record.
                        listener.onAdClick(ad.getObjectId());
                    }
                }
            });

            // Replaces the remove listener set in loadAdDetails with one holding the same like and
            // user.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        ParseObject like = items.get(getAdapterPosition());
                        listener.onRemoveClick(like,ad);
                    }
                }
            });

            // Captures the like tag set by loadAdDetails; if the holder is rebound before the
            // photo arrives, the tag differs and the bitmap is dropped.
            final Object shown = itemView.getTag();
            ParseImageUtils.loadImage(ad, Configs.keyImage1, new ParseImageUtils.ImageCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (itemView.getTag() != shown) return;
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure() {
                    if (itemView.getTag() != shown) return;
                    // Falls back to the app logo when the photo can't be loaded.
                    imageView.setImageResource(R.drawable.logo);
                }
            });
        }

        private void bindViews(View view){

            container = view.findViewById(R.id.iml_ad_rl);
            imageView = view.findViewById(R.id.iml_image_iv);
            priceView = view.findViewById(R.id.iml_price_tv);
            titleView = view.findViewById(R.id.iml_title_tv);
            removeButton = view.findViewById(R.id.iml_remove_iv);

            titleView.setTypeface(Configs.titilliumRegular);
            priceView.setTypeface(Configs.titilliumRegular);
        }

        private void loadAdDetails(final ParseObject like){
            // The pointer may hold only an id; fetchIfNeededInBackground loads its fields when
            // they are missing.
            ParseObject ad = like.getParseObject(Configs.keyUserLike);
            // The row is marked with the like it shows, so that a late answer for a like it showed
            // before, once recycled, is dropped.
            itemView.setTag(like);
            ad.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject ad, ParseException e) {
                    if (itemView.getTag() != like) return;
                    // Both an error and a null result lead to the unavailable state below.
                    if (e==null && ad!=null){

                        // Set before the reported check so a like can be removed even when its
                        // user is shown as unavailable.
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener!=null){
                                    ParseObject like = items.get(getAdapterPosition());
                                    listener.onRemoveClick(like,ad);
                                }
                            }
                        });

                        // A reported user is replaced by N/A instead of being shown.
                        boolean adReported = ad.getBoolean(Configs.keyIsReportedField);
                        if (adReported){
                            showUnavailable();
                        } else{
                            bindAd(ad);
                        }
                    } else{
                        showUnavailable();
                    }
                }
            });
        }

        /**
         * Until the fetch answers, the cell keeps whatever a previous bind left in its views.
         */
        private void bind(ParseObject like){
            loadAdDetails(like);
        }
    }

    /**********************************
     * Like Listener
     **********************************/
    public interface LikeListener {
        /**
         * onRemoveClick gets both the like record and the fetched user it points to.
         */
        public void onAdClick(String adId);
        public void onRemoveClick(ParseObject like, ParseObject ad);
    }
}
