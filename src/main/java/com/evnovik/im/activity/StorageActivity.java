/*
 * Shows the combined size of the app's external and internal cache directories and clears both
 * once the user confirms in a dialog. The sizes are summed once in initView. After clearing, the
 * label is set to "0M" rather than measured again.
 */
package com.evnovik.im.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.FileUtils;
import com.evnovik.im.common.utils.Formatter;

import java.io.File;

public final class StorageActivity extends BaseToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        String storage_space = this.getString(R.string.storage_space);
        setTitle(storage_space);
    }

    @Override
    protected void initView() {
        // Both directories are captured here and reused by the dialog callback, so the clear acts
        // on the same directories that were measured.
        File externalCacheDir = this.getApplicationContext().getExternalCacheDir();
        File cacheDir = this.getApplicationContext().getCacheDir();
        // The two lengths are added as longs, so the total is a byte count before formatting.
        long totalSize = FileUtils.getFileLength(externalCacheDir) + FileUtils.getFileLength(cacheDir);
        TextView file_cache = (TextView) this.findViewById(R.id.file_cache);
        Formatter formatter = Formatter.INSTANCE;
        // Formatter turns the byte total into display text.
        file_cache.setText(formatter.formatFileSize(Long.valueOf(totalSize)));
        this.findViewById(R.id.storage_v_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DialogHelper helper = DialogHelper.INSTANCE;
                StorageActivity activity = StorageActivity.this;
                String message = activity.getString(R.string.whether_to_clear_the_cache);
                helper.showSimpleDialog(activity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) dialog.dismiss();
                        // External cache first, then internal cache, each through the same helper.
                        FileUtils.emptyAndDeleteDirectory(externalCacheDir);
                        FileUtils.emptyAndDeleteDirectory(cacheDir);
                        TextView fileCacheView = (TextView) StorageActivity.this.findViewById(R.id.file_cache);
                        fileCacheView.setText("0M");
                    }
                }).show();
            }
        });
    }
}
