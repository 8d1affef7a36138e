/*
 * Shows the photos picked for a post in a draggable list. Each row loads its upload's URL into
 * iv_img through Glide with center cropping, and registers taps on the delete button.
 */
package com.evnovik.im.adapter.trends;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.core.model.trend.TrendsUploadModel;

import java.util.List;

public final  class PostTrendsPhotoAdapter extends BaseItemDraggableAdapter<TrendsUploadModel, BaseViewHolder> {

    @Override
    protected void convert(BaseViewHolder helper, TrendsUploadModel item) {
        // Registering the delete id sends its taps to the item-child-click listener set on this
        // adapter.
        helper.addOnClickListener(R.id.iv_video_delete);

        String url = item.getUrl();
        if (url == null){
          // An upload without a URL throws before any image load starts.
          throw new NullPointerException();
        }
        View view = helper.getView(R.id.iv_img);
        this.loadGlide(url, (ImageView) view);
    }

    public final void loadGlide(String imagePath, ImageView imageView) {
        // Forces the view visible before each load.
        imageView.setVisibility(View.VISIBLE);
        Glide.with(mContext).load(imagePath).centerCrop().into(imageView);
    }

    public PostTrendsPhotoAdapter(List<TrendsUploadModel> list) {
        // Every row uses item_post_trends_photo, and the given list becomes the adapter's initial
        // data.
        super(R.layout.item_post_trends_photo,list);
    }
}
