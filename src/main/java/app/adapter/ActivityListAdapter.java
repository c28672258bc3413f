/*
 * Shows Parse activity records in a RecyclerView, one cell per record with its text, a time-ago
 * date and the other user's avatar. The adapter keeps the list it was given and changes it in
 * place: addItems appends and removeItem deletes by identity, each followed by the matching
 * RecyclerView notification. Binding sets the text at once and starts a background fetch of the
 * other user before the avatar is loaded. Taps and long taps look up the record at the holder's
 * current position and hand it to the ActivityListener, if one was given.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;

import java.util.List;

public class ActivityListAdapter extends RecyclerView.Adapter<ActivityListAdapter.ActivityHolder> {

    /**
     * Shared with the caller and changed in place by addItems and removeItem; a null list counts
     * as empty in getItemCount.
     */
    private List<ParseObject> items;
    private ActivityListener listener;

    public ActivityListAdapter(List<ParseObject> items, ActivityListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void addItems(List<ParseObject> newItems){
        // Read before addAll so the range starts at the first appended item. For example, 10
        // items plus 5 new gives notifyItemRangeInserted(10, 5).
        int size = getItemCount();
        items.addAll(newItems);
        notifyItemRangeInserted(size,newItems.size());
    }

    /**
     * Looks for the very same object, compared with == rather than equals, and returns the first
     * match or -1. A separately fetched record with the same object id does not match.
     */
    private int itemIndex(ParseObject item){
        int index = -1;
        for (int i=0; i<items.size();i++){
            ParseObject obj = items.get(i);
            if (obj == item) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void removeItem(ParseObject act){
        int index = itemIndex(act);
        // Only a found index removes anything; -1 from itemIndex leaves both the list and the view
        // untouched.
        if (index>=0 && index<=items.size()-1){
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public ActivityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_activity, parent, false);
        return new ActivityHolder(v);
    }

    @Override
    public void onBindViewHolder(final ActivityHolder holder, int pos) {
        final ParseObject item = items.get(pos);

        holder.titleView.setText(item.getString(Configs.keyText));
        holder.dateView.setText(Configs.formatTimeAgo(item.getCreatedAt()));

        // Clears the picture a recycled cell may still show from its previous record while the
        // fetch below runs.
        holder.avatarView.setImageResource(0);
        loadAvatar(item,holder.avatarView);
    }

    @Override
    public int getItemCount() {
        return (items!=null)?items.size():0;
    }


    public class ActivityHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
        TextView titleView;
        TextView dateView;
        ImageView avatarView;

        public ActivityHolder(View v) {
            super(v);
            bindViews();
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        private void bindViews(){

            titleView = itemView.findViewById(R.id.actTextTxt);
            dateView = itemView.findViewById(R.id.actDateTxt);
            avatarView = itemView.findViewById(R.id.actAvatarImg);

            titleView.setTypeface(Configs.titilliumRegular);
            dateView.setTypeface(Configs.titilliumRegular);
        }

        @Override
        public void onClick(View v) {
            if (listener!=null){
                ParseObject item = items.get(getAdapterPosition());
                listener.onItemClick(item);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener!=null){
                ParseObject item = items.get(getAdapterPosition());
                listener.onItemLongClick(item);
            }
            // Returning false reports the long click to the view as not handled.
            return false;
        }
    }

    /************************************
     * Load Avatar
     ************************************/
    private void loadAvatar(ParseObject actItem,final ImageView imgView){

        // Reads the other-user pointer stored on the activity; fetchIfNeededInBackground only
        // contacts the server when that object has no data yet, then the callback loads its avatar
        // into this cell's image view.
        ParseObject other = actItem.getParseObject(Configs.keyOtherUser);

        other.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject otherUser, ParseException e) {
                Configs.loadParseImage(imgView,otherUser, Configs.keyAvatar);
            }
        });
    }

    /************************************
     * ActivityListener
     ************************************/
    public interface ActivityListener {
        /**
         * Both callbacks receive the activity record itself, not its position.
         */
        public void onItemClick(ParseObject item);
        public void onItemLongClick(ParseObject item);
    }
}
