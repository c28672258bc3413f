/*
 * Defines the five home-screen tabs in declaration order. Each tab pairs an icon, a selected icon
 * and a title string resource with a flag that marks it as the sell tab. countSellTabs scans every
 * constant and counts the flagged ones.
 */
package app.ui.home;

import com.galvora.tech.getlanadating.R;

public enum HomeTab {

    HOME(R.drawable.lanaheartsexo, R.drawable.lanaheartsexo, R.string.home_tab_browse, false),
    LIKES(R.drawable.lanaheartsexo, R.drawable.lanaheartsexo, R.string.home_tab_likes, false),
    /**
     * SELL is the only flagged tab and has title resource 0, so it has no title string. With these
     * constants, countSellTabs returns 1.
     */
    SELL(R.drawable.lanaheartsexo, R.drawable.lanaheartsexo, 0, true),
    ACTIVITIES(R.drawable.lanaheartsexo, R.drawable.lanaheartsexo, R.string.home_tab_activity, false),
    ACCOUNT(R.drawable.lanaheartsexo, R.drawable.lanaheartsexo, R.string.home_tab_account, false);

    private int iconRes;
    private int selectedIconRes;
    private int titleRes;
    private boolean sell;

    HomeTab(int iconRes, int selectedIconRes, int titleRes, boolean sell) {
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.titleRes = titleRes;
        this.sell = sell;
    }

    public static int countSellTabs() {
        int count = 0;
        for (HomeTab tab : values()) {
            if (tab.isSell()) {
                count++;
            }
        }
        return count;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSell() {
        return sell;
    }
}
