/*
 * Drives a five-cell bottom navigation bar in which position 2 is a special button and the others
 * are regular icon-and-title tabs. A click on any cell calls selectTab with its position: the
 * special cell only fires onSpecialTabClicked, while a regular cell is first offered to the
 * TabListener's canSelectTab and, if allowed, becomes the selected position, after which both the
 * old and new cells are rebound. Cell widths are computed from the parent's width when the first
 * holder is created and reused for later holders. Icons and titles come from HomeTab entries taken
 * in declaration order.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.home.HomeTab;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.ContextUtils;

public class BottomNavAdapter extends RecyclerView.Adapter{

    /**
     * Adapter position of the highlighted tab, counted with the special cell included (0 to 4),
     * unlike the index handed to canSelectTab.
     */
    private int selectedPosition;
    /**
     * Both stay 0 until computeTabWidths runs; a regularTabWidth of 0 is what tells
     * onCreateViewHolder to compute them.
     */
    private int regularTabWidth, specialTabWidth;
    private TabListener tabListener;

    public BottomNavAdapter(TabListener listener, int startingTabIndex) {
        tabListener = listener;
        selectedPosition = -1;
        selectedPosition = startingTabIndex;
    }

    private int getTabWidth(int type){
        return type == 0 ? regularTabWidth : specialTabWidth;
    }

    private void selectTab(int newTabIndex){

        /****************************************
         * Check if the tab is the special tab
         ****************************************/

        if (tabListener != null && newTabIndex == 2){
            // The special cell never becomes the selected position, so the highlighted regular tab
            // stays as it was.
            tabListener.onSpecialTabClicked();
            return;
        }

        /****************************************
         * Check if the tab is authorized
         ****************************************/

        boolean authorized = false;

        // With no listener, authorized stays false and no tab can be selected.
        if (tabListener != null){
            // positions after the special tab shift down by one
            final int fixedTabIndex = newTabIndex > 2 ? newTabIndex - 1 : newTabIndex;
            // For example, positions 0 and 1 stay 0 and 1, while 3 becomes 2 and 4 becomes 3, so
            // the listener sees the four regular tabs numbered 0 to 3.
            authorized = tabListener.canSelectTab(fixedTabIndex);
        }

        if (!authorized){
            return;
        }

        /****************************************
         * Update UI
         ****************************************/

        final int previousTabIndex = selectedPosition;
        selectedPosition = newTabIndex;

        // Tapping the tab that is already selected changes nothing, so no rebind is needed.
        if (previousTabIndex == selectedPosition){
            return;
        }

        final int[] tabsToUpdate = {previousTabIndex, selectedPosition};

        // Rebinding the old and new cells swaps each one between its plain and its selected icon
        // in onBindViewHolder.
        for (final int index : tabsToUpdate) {
            notifyItemChanged(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        // Widths depend on the parent's measured width, so they are worked out here rather than in
        // the constructor; a parent not yet laid out gives 0 and the computation is tried again
        // for the next holder.
        if (regularTabWidth == 0){
            computeTabWidths(parent);
        }
        final int tabWidth = getTabWidth(viewType);

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0){
            final View tabView
                    = inflater.inflate(R.layout.item_bottom_navigation_regular_tab, parent, false);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) tabView.getLayoutParams();
            layoutParams.width = tabWidth;
            // Regular tabs are pushed down by the difference between the bar's height and its
            // clickable area, so they occupy only the lower strip; the special cell gets no margin
            // and keeps the full height.
            layoutParams.topMargin = ContextUtils.getDimensionPixels(R.dimen.bottom_navigation_view_height) -
                    ContextUtils.getDimensionPixels(R.dimen.bottom_navigation_clickable_area);
            tabView.setLayoutParams(layoutParams);
            return new RegularTabHolder(tabView);
        } else {
            final View tabView
                    = inflater.inflate(R.layout.item_bottom_navigation_special_tab, parent, false);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) tabView.getLayoutParams();
            layoutParams.width = tabWidth;
            tabView.setLayoutParams(layoutParams);
            return new SpecialTabHolder(tabView);
        }
    }

    /**
     * Gives each special tab the average width and shares the rest among the regular tabs. For
     * example, a 1080-pixel parent with five HomeTab values, one of them special: average 216,
     * special total 216, regular (1080 - 216) / 4 = 216, special per tab 216 / 1 = 216. Integer
     * division drops leftover pixels, so 1083 pixels still yields 216 for every tab.
     */
    private void computeTabWidths(ViewGroup parent) {
        int containerWidth = parent.getWidth();

        int totalTabs = getItemCount();
        int specialTabs = HomeTab.countSellTabs();
        int regularTabs = HomeTab.values().length - specialTabs;

        int averageTabWidth = containerWidth / totalTabs;
        int specialTabWidth = (int) (averageTabWidth * specialTabs * 1F);

        int regularTabWidth = (int) ((containerWidth - specialTabWidth) / (float) regularTabs);

        this.regularTabWidth = regularTabWidth;
        this.specialTabWidth = (int) (specialTabWidth / (float) specialTabs);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int itemViewType = getItemViewType(position);

        // Positions index straight into HomeTab.values(), so the enum's declaration order must
        // match the bar's order and hold at least five entries.
        final HomeTab correspondingTab = HomeTab.values()[position];

        if (itemViewType == 0){
            final RegularTabHolder rHolder = (RegularTabHolder) holder;
            // Only the regular cell at selectedPosition shows its selected icon; every other
            // regular cell shows the plain one.
            final boolean isSelected = position == selectedPosition;

            int icon;
            if (isSelected){
                icon = correspondingTab.getSelectedIconRes();
            } else {
                icon = correspondingTab.getIconRes();
            }
            rHolder.icon.setImageResource(icon);

            rHolder.title.setText(correspondingTab.getTitleRes());
        } else {
            final SpecialTabHolder sHolder = (SpecialTabHolder) holder;
            // The special cell always shows its selected icon and has no title.
            sHolder.button.setImageResource(correspondingTab.getSelectedIconRes());
        }
    }

    @Override
    public int getItemCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // The special position 2 must agree with the literal 2 tested in selectTab.
        final int specialTabIndex = 2;
        final int regularType = 0;
        final int specialType = 1;
        return position == specialTabIndex ? specialType : regularType;
    }

    class RegularTabHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;

        public RegularTabHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ibnrt_icon_iv);
            title = itemView.findViewById(R.id.ibnrt_title_tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's position at click time rather than at creation, since
                    // holders are reused for other positions.
                    selectTab(getAdapterPosition());
                }
            });
        }
    }


    class SpecialTabHolder extends RecyclerView.ViewHolder {
        ImageButton button;

        public SpecialTabHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.ibnst_special_btn);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(getAdapterPosition());
                }
            });
        }
    }

    /**********************************
     * Tab Listener
     **********************************/

    public interface TabListener {
        /**
         * canSelectTab receives the index with the special cell left out, as computed in
         * selectTab; returning false leaves the selection unchanged.
         */
        void onSpecialTabClicked();
        boolean canSelectTab(int tabIndex);
    }

}
