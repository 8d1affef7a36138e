/*
 * Binds each string of a list to a NiceImageView for NineGridView. A new view gets center crop, a
 * grey fill, 5 dp rounded corners and a shared transition name, while a recycled view only has its
 * fill reset. Each string becomes an image address and is loaded through Glide, with color
 * resources as the placeholder and error images and the decoded result cached on disk.
 */
package com.evnovik.im.views.ninegridimage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evnovik.im.R;
import com.evnovik.im.common.net.UpDownloadInterface;

import java.util.List;

import q.rorbin.badgeview.DisplayUtil;

public class NineImageAdapter implements NineGridView.NineGridAdapter<String> {
    private List<String> mImageBeans;
    private Context mContext;
    private RequestOptions mRequestOptions;


    public NineImageAdapter(Context context, RequestOptions requestOptions, List<String> imageBeans) {
        this.mContext = context;
        this.mImageBeans = imageBeans;
        this.mRequestOptions = requestOptions;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which makes NineGridView clear its children.
        return mImageBeans == null ? 0 : mImageBeans.size();
    }

    @Override
    public View getView(int position, View child, int length) {
        NiceImageView imageView;
        if (child == null) {
            imageView = new NiceImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(R.color.color_ececec);
            imageView.setCornerRadius(DisplayUtil.dp2px(mContext, 5));
            imageView.setTransitionName("share_photo");
        } else {
            imageView = (NiceImageView) child;
            // Resetting the fill keeps the earlier picture from showing while the new one loads.
            imageView.setImageResource(R.color.color_ececec);
        }
        String path = mImageBeans.get(position).trim();

        // A path without "http" is taken as a numeric id; a non-numeric value makes Long.parseLong
        // throw NumberFormatException, and a null entry fails at trim. A web address loads as it is.
        if (!path.contains("http")) {
            path = UpDownloadInterface.INSTANCE.getImageUrl(Long.parseLong((mImageBeans.get(position).trim())));
        }

        // Loading into the view makes Glide replace any earlier request on a recycled view.
        Glide.with(mContext).load(path).centerCrop()
                .placeholder(R.color.circle_gray)
                .error(R.color.color_ececec)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);

        return imageView;
    }


    @Override
    public String getItem(int position) {
        // A null list or a position at or past the end gives null.
        return mImageBeans != null && position < mImageBeans.size() ? mImageBeans.get(position) : null;
    }
}
