/*
 * Supplies a NineGridView with one rounded, center-cropped image cell per string in the list, and
 * counts and fetches entries without failing on a null list. getView creates a NiceImageView the
 * first time, or reuses the view it is given, and first resets it to a gray color. It then treats
 * a trimmed entry without "http" as a numeric id, builds a URL for it through UpDownloadInterface
 * and lets Glide load it asynchronously.
 */
package views.ninegridimage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixdania.contact.R;
import com.rendara.aillo.common.net.UpDownloadInterface;

import java.util.List;

import q.rorbin.badgeview.DisplayUtil;

public class NineImageAdapter implements NineGridView.NineGridAdapter<String> {

    private Context mContext;
    private List<String> mImageBeans;
    private RequestOptions mRequestOptions;

    public NineImageAdapter(Context context,RequestOptions requestOptions ,List<String> imageBeans) {
        this.mContext = context;
        this.mImageBeans = imageBeans;
        mRequestOptions=requestOptions;
    }

    @Override
    public int getCount() {
        return mImageBeans == null ? 0 : mImageBeans.size();
    }

    @Override
    public String getItem(int position) {
        // Returns null instead of throwing when the list is absent or the position is past its
        // end, so callers must handle a null item.
        return mImageBeans != null && position < mImageBeans.size() ? mImageBeans.get(position) : null;
    }

    @Override
    public View getView(int position, View itemView, int parent) {
        NiceImageView imageView;
        if (itemView == null) {
            imageView = new NiceImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(R.color.color_ececec);
            imageView.setCornerRadius(DisplayUtil.dp2px(mContext, 5.0F));
            imageView.setTransitionName("share_photo");
        } else {
            imageView = (NiceImageView) itemView;
            // A reused view is reset to gray first, so it does not keep showing the previous
            // cell's image while the new request runs.
            imageView.setImageResource(R.color.color_ececec);
        }

        String path = mImageBeans.get(position).trim();
        // Only image ids are loaded; full URLs are left untouched
        if(!path.contains("http")){

            // The trimmed entry must parse as a long: " 42 " becomes 42, while other text makes
            // Long.parseLong throw NumberFormatException. RESOURCE caches only the decoded,
            // transformed image on disk.
            Glide.with(mContext)
                    .load(UpDownloadInterface.INSTANCE.getImageUrl(Long.parseLong(path)))
                    .centerCrop()
                    .placeholder(R.color.circle_gray)
                    .error(R.color.color_ececec)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageView);

        }

        return imageView;
    }


}
