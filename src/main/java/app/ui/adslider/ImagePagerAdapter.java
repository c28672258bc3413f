/*
 * Builds one ViewPager page for each photo column of a Parse user that holds a file, in the fixed
 * order of photoColumns. A user with only an avatar and a third photo therefore gets two pages.
 * The constructor fixes the column list once, and getCount, instantiateItem and the click callback
 * all index into it, so a photo added to the user later shows only in a new adapter. Each page is
 * a bare ImageView whose bitmap arrives through the ParseImageUtils callback after the page is
 * already in the container.
 */
package app.ui.adslider;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ParseImageUtils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the photos of one user: the avatar and the extra photo columns that hold a file. A tap on
 * a page tells the listener the name of the photo's column.
 */
public class ImagePagerAdapter extends PagerAdapter {

    public interface ImageClickListener {
        void onImageClick(String imageName);
    }

    /**
     * This order is the page order; a column without a file is dropped, not left as an empty page.
     */
    private static final String[] photoColumns = {Configs.USER_AVATAR, Configs.USER_IMAGE2,
            Configs.USER_IMAGE3, Configs.USER_IMAGE4, Configs.USER_IMAGE5, Configs.USER_IMAGE6};

    private final ParseObject user;
    private final ImageClickListener listener;
    /**
     * Filled only in the constructor; pager position p is always columns.get(p).
     */
    private final List<String> columns = new ArrayList<>();

    public ImagePagerAdapter(ParseObject user, ImageClickListener listener) {
        this.user = user;
        this.listener = listener;
        for (String column : photoColumns) {
            if (user.getParseFile(column) != null) {
                columns.add(column);
            }
        }
    }

    @Override
    public int getCount() {
        return columns.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the ImageView itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Final so the click and load callbacks report this page's column however late they run.
        final String column = columns.get(position);
        final ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onImageClick(column);
            }
        });
        ParseImageUtils.loadImage(user, column, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure() {
            }
        });
        // The page must be added to the container here, because the pager only keeps the returned
        // key.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the ImageView returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }
}
