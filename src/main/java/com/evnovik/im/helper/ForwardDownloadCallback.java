/*
 * Wraps a download callback: progress and failure pass straight through. A finished download is
 * reported to the wrapped callback first; then its absolute path is stored as both local_path and
 * image_path of the favorite record, and ForwardLinkActivity is opened with that record.
 */
package com.evnovik.im.helper;

import android.content.Context;

import com.lzy.okgo.model.Progress;

import com.evnovik.im.activity.ForwardLinkActivity;
import com.evnovik.im.common.net.UpDownloadInterface;
import com.evnovik.im.core.database.FavoriteRecord;

import java.io.File;

public final class ForwardDownloadCallback implements UpDownloadInterface.OnDownloadCallback {
   final UpDownloadInterface.OnDownloadCallback callback;
   final FavoriteRecord favoriteRecord;
   final Context context;

   @Override
   public void onFailure(String msg) {
      this.callback.onFailure(msg);
   }

   @Override
   public void onProgress(Progress progress) {
      this.callback.onProgress(progress);
   }

   @Override
   public void onSuccess(File file) {
      this.callback.onSuccess(file);
      String path;
      // A null file leaves both paths null, and the activity still opens.
      if (file != null) {
         path = file.getAbsolutePath();
      } else {
         path = null;
      }
      this.favoriteRecord.setLocal_path(path);


      if (file != null) {
         path = file.getAbsolutePath();
      } else {
         path = null;
      }

      this.favoriteRecord.setImage_path(path);
      ForwardLinkActivity.Companion.start(this.context, this.favoriteRecord);
   }

   ForwardDownloadCallback( UpDownloadInterface.OnDownloadCallback callback,  FavoriteRecord favoriteRecord,  Context context) {
      this.callback = callback;
      this.favoriteRecord = favoriteRecord;
      this.context = context;
   }
}
