/*
 * Shows the app's About screen and routes each row tap through one dispatcher: feedback opens a
 * form, the two document rows open a text viewer with a bundled file name, and the update row asks
 * the server for the latest release. When the server reports a higher version code, a dialog
 * offers the update and asks for storage permission. Only after permission is granted does it
 * download the APK and hand the file to the installer. The permission helper is created in
 * initView and is later used by the update dialogs, so initView must run before any update check.
 */
package com.evnovik.im.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;

import com.evnovik.im.BuildConfig;
import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.aop.SingleClick;
import com.evnovik.im.common.constants.Constants;
import com.evnovik.im.common.ext.IntentExtensionKt;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.FolderUtil;
import com.evnovik.im.common.utils.SharedDataTool;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.core.model.VersionResponse;
import com.evnovik.im.helper.CommonInterface;
import com.evnovik.im.utils.ApplicationUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Arrays;

public final class AboutUsActivity extends BaseToolbarActivity {
   /**
    * Created in initView; it is only used inside the update dialogs' click handlers.
    */
   RxPermissions rxPermissions;

   /**
    * Any response that is null, unsuccessful, has no data, or has a code that is not above the
    * build's own code ends silently with no message. For example, with VERSION_CODE 29, a server
    * code of 30 leads to a prompt, while 29 does nothing.
    */
   private final void checkNewVersion() {
         CommonInterface.INSTANCE.checkNewVersion(new CommonInterface.OnCheckNewVersionCallback() {
            public void onSuccess(VersionResponse response) {
               if (response != null) {
                  if (response.isSuccess()) {
                     VersionResponse.Data data = response.getData();
                     if (data != null && BuildConfig.VERSION_CODE < data.getCode()) {
                        // The online field picks the dialog style. With 1, the dialog can be
                        // cancelled, offers a "no longer remind" button, and downloads with
                        // isOptional true. With 2, the dialog cannot be cancelled, has no second
                        // button, and downloads with isOptional false. Any other value shows
                        // nothing.
                        switch(data.getOnline()) {
                        case 1:
                           DialogHelper.INSTANCE.showSimpleDialog(AboutUsActivity.this, AboutUsActivity.this.getString(R.string.new_version_update) + data.getVersionNo(), (android.graphics.drawable.Drawable)null, data.getUpdateMsg(), AboutUsActivity.this.getString(R.string.update_immediately), new DialogInterface.OnClickListener() {
                              public final void onClick(DialogInterface dialog, int i) {
                                 RxPermissions permissions = AboutUsActivity.this.rxPermissions;
                                 String[] writeRead = Constants.WRITE_READ;
                                 // The permission array is copied to match the request's varargs
                                 // call.
                                 permissions.request(Arrays.copyOf(writeRead, writeRead.length)).subscribe(new Consumer<Boolean>() {
                                    public final void accept(Boolean it) {
                                       // The dialog closes whether or not permission was granted,
                                       // but the download starts only when the user granted it.
                                       dialog.dismiss();
                                       if (it) {
                                          AboutUsActivity activity = AboutUsActivity.this;
                                          String versionUrl = data.getVersionUrl();
                                          String fileName = data.getFileName() + ".apk";
                                          String versionNo = data.getVersionNo();
                                          activity.doDownloadApk(versionUrl, fileName, versionNo, true);
                                       }

                                    }
                                 });
                              }
                           }, AboutUsActivity.this.getString(R.string.no_longer_remind), new DialogInterface.OnClickListener() {
                              public final void onClick(DialogInterface dialog, int i) {
                                 dialog.dismiss();
                                 // Stores the current build's version code, not the offered one,
                                 // under "version_codes_key".
                                 SharedDataTool.setInt(AboutUsActivity.this, "version_codes_key", BuildConfig.VERSION_CODE);
                              }
                           }, true).show();
                           break;
                        case 2:
                           DialogHelper.INSTANCE.showSimpleDialog(AboutUsActivity.this, AboutUsActivity.this.getString(R.string.new_version_tips) + data.getVersionNo(), (android.graphics.drawable.Drawable)null, data.getUpdateMsg(), AboutUsActivity.this.getString(R.string.update_immediately), new DialogInterface.OnClickListener() {
                              public final void onClick(DialogInterface dialog, int i) {
                                 RxPermissions permissions = AboutUsActivity.this.rxPermissions;
                                 String[] writeRead = Constants.WRITE_READ;
                                 permissions.request(Arrays.copyOf(writeRead, writeRead.length)).subscribe(new Consumer<Boolean>() {
                                    public final void accept(Boolean it) {
                                       dialog.dismiss();
                                       if (it) {
                                          AboutUsActivity activity = AboutUsActivity.this;
                                          String versionUrl = data.getVersionUrl();
                                          String fileName = data.getFileName() + ".apk";
                                          String versionNo = data.getVersionNo();
                                          activity.doDownloadApk(versionUrl, fileName, versionNo, false);
                                       }

                                    }
                                 });
                              }
                           }, (String)null, (DialogInterface.OnClickListener)null, false).show();
                        }
                     }
                  }

               }
            }
         });

   }

   /**
    * Saves the file in the shared download folder under fileName and passes identification and
    * isOptional through to the download dialog. On success the file is installed if it exists;
    * otherwise a "does not exist" toast is shown. On failure the exception message is shown as a
    * toast.
    */
   public final void doDownloadApk(String versionUrl, String fileName, String identification, boolean isOptional) {
      DialogHelper.INSTANCE.showDownloadDialog(this, versionUrl, FolderUtil.INSTANCE.getDownloadFileDir().getAbsolutePath(), fileName, identification, isOptional, new DialogHelper.OnDownloadListener() {
         public void onFailure(Throwable e) {
            Toast.makeText(AboutUsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
         }

         public void onSuccess(File file) {
            if (file != null && file.exists()) {
               ApplicationUtils.INSTANCE.installApk(AboutUsActivity.this, file);
            } else {
               ToastUtils.getInstance().shortToast(AboutUsActivity.this.getString(R.string.the_apk_does_not_exist));
            }

         }
      });
   }

   protected void initView() {
      this.rxPermissions = new RxPermissions(this);
      TextView versionText = (TextView)this.findViewById(R.id.version);
      // This label is a literal, so a version bump must change it alongside
      // BuildConfig.VERSION_NAME.
      versionText.setText("V1.5.1");
      ((LinearLayout)this.findViewById(R.id.llContactFeedBack)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            AboutUsActivity.this.startItemActivity(com.rendara.bluebean.R.id.llContactFeedBack);
         }
      });
      ((LinearLayout)this.findViewById(R.id.llContactUpdate)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            AboutUsActivity.this.startItemActivity(com.rendara.bluebean.R.id.llContactUpdate);
         }
      });
      ((LinearLayout)this.findViewById(R.id.llService)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            AboutUsActivity.this.startItemActivity(com.rendara.bluebean.R.id.llService);
         }
      });
      ((LinearLayout)this.findViewById(R.id.llPrivacy)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            AboutUsActivity.this.startItemActivity(com.rendara.bluebean.R.id.llPrivacy);
         }
      });
   }

   @SingleClick
   public final void startItemActivity(int id) {
      // Compares the id against the rendara R class that the listeners above pass in, so callers
      // must use those same ids. An id that matches none of the branches does nothing.
      if (id == com.rendara.bluebean.R.id.llContactFeedBack) {
         IntentExtensionKt.startActivity(this, FeedbackActivity.class);
      } else if (id == com.rendara.bluebean.R.id.llContactUpdate) {
         this.checkNewVersion();
      } else if (id == com.rendara.bluebean.R.id.llService) {
         Bundle bundle = new Bundle();
         // ClauseActivity reads the file name from the "localPath" extra. The privacy branch below
         // differs only in the file it passes.
         bundle.putString("localPath", "tiaokuan.txt");
         Intent intent = new Intent(this, ClauseActivity.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
      } else if (id == com.rendara.bluebean.R.id.llPrivacy) {
         Bundle bundle = new Bundle();
         bundle.putString("localPath", "yinsi.txt");
         Intent intent = new Intent(this, ClauseActivity.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
      }

   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_about_us);
      // A single space is set as the title instead of the default label.
      this.setTitle(" ");
      this.setBorderEnable(false);
   }
}
