/*
 * Adapts app types to display values: download Progress sizes and percentage, past dates, user
 * names, avatars, admin labels and file locations for favorite records. Most methods pass straight
 * to singletons such as Formatter, FavoriteUtils and DateFormatHelper. The favorite-record file
 * methods first check fileKey. When a fileKey is present they build the File from the record's own
 * stored path and do not ask FavoriteUtils. Admin labels read their strings from the application
 * context rather than from the TextView's context.
 */
package com.evnovik.im.common.ext;

import android.content.Context;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.model.Progress;

import com.evnovik.im.common.R;
import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.common.utils.DateFormatHelper;
import com.evnovik.im.common.utils.FavoriteUtils;
import com.evnovik.im.common.utils.Formatter;
import com.evnovik.im.common.utils.GenerateRecordUtils;
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.core.database.FavoriteRecord;

import java.io.File;

public final class FormatterKt {
    public static final String formatTotal(Progress progress) {
        return Formatter.INSTANCE.formatFileSize(progress.totalSize);
    }

    public static final String formatCurrent(Progress progress) {
        return Formatter.INSTANCE.formatFileSize(progress.currentSize);
    }

    /**
     * The int cast truncates toward zero, so a fraction of 0.456 gives 45.6 and then 45; a
     * percentage of 100 needs a fraction of exactly 1.0.
     */
    public static final int progressValue(Progress progress) {
        return (int) (progress.fraction * 100);
    }

    /**
     * Days are negated before the call, so formatOldDate(7) asks DateFormatHelper for
     * getOldDate(-7).
     */
    public static final long formatOldDate(int days) {
        return DateFormatHelper.INSTANCE.getOldDate(-days);
    }

    public static final int formatSecond(Chronometer chronometer) {
        return StringUtils.getChronometerSeconds(chronometer);
    }

    public static final String decimalFormat(double d) {
        return Formatter.INSTANCE.formatDoubleToString(d);
    }

    /**
     * The remark arrives first here but is passed last to Formatter, after the context and the
     * user id.
     */
    public static final String formatUserName(String remark, Context context, String userId) {
        return Formatter.INSTANCE.formatUserName(context, userId, remark);
    }

    /**
     * The id checks run in this order and the first match wins. Only ids that match none of the
     * four special kinds load an image from avatarUrl.
     */
    public static final void loadAvatar(ImageView imageView, String avatarUrl, String userId) {
        if (GenerateRecordUtils.INSTANCE.isFileAssistant(userId)) {
            imageView.setImageResource(Theme.Companion.getFileAssistantSmall());
        } else if (GenerateRecordUtils.INSTANCE.isSystemNotification(userId)) {
            imageView.setImageResource(Theme.Companion.getSystemNotification());
        } else if (GenerateRecordUtils.INSTANCE.isSystemOfficial(userId)) {
            imageView.setImageResource(R.mipmap.ic_launcher_round);
        } else if (GenerateRecordUtils.INSTANCE.isOfficialAccountNotification(userId)) {
            imageView.setImageResource(Theme.Companion.getOfficialAccountDrable());
        } else {
            ImageViewExtensionKt.loadAvatar(imageView, avatarUrl);
        }
    }

    public static final String netWorkUrl(FavoriteRecord record) {
        return FavoriteUtils.INSTANCE.getNetWorkUrl(record);
    }

    public static final File thumbnail(FavoriteRecord record) {
        String fileKey = record.getFileKey();
        // Without a fileKey, FavoriteUtils decides the thumbnail. With a fileKey the record's
        // image_path is used directly, and a null path becomes an empty-path File rather than
        // null.
        if (fileKey == null || fileKey.isEmpty()) {
            return FavoriteUtils.INSTANCE.getThumbnail(record);
        } else {
            String imagePath = record.getImage_path();
            return new File(imagePath == null ? "" : imagePath);
        }
    }

    public static final File original(FavoriteRecord record) {
        String fileKey = record.getFileKey();
        // Uses the same fileKey rule as thumbnail, so both return the same image_path File when a
        // fileKey is present.
        if (fileKey == null || fileKey.isEmpty()) {
            return FavoriteUtils.INSTANCE.getOriginal(record);
        } else {
            String imagePath = record.getImage_path();
            return new File(imagePath == null ? "" : imagePath);
        }
    }

    public static final String description(FavoriteRecord record) {
        return FavoriteUtils.INSTANCE.getDescription(record);
    }

    public static final File localFile(FavoriteRecord record) {
        return FavoriteUtils.INSTANCE.getLocalFile(record);
    }

    public static final File videoFile(FavoriteRecord record) {
        String fileKey = record.getFileKey();
        // With a fileKey the video comes from local_path rather than image_path. A null path still
        // yields an empty-path File.
        if (fileKey == null || fileKey.isEmpty()) {
            return FavoriteUtils.INSTANCE.getVideoFile(record);
        } else {
            String localPath = record.getLocal_path();
            return new File(localPath == null ? "" : localPath);
        }
    }

    public static final String figurePath(FavoriteRecord record) {
        return FavoriteUtils.INSTANCE.figurePath(record);
    }

    // 没有fileKey时取本地文件路径，否则取image_path
    public static final String localFilePath(FavoriteRecord record) {
        String fileKey = record.getFileKey();
        if (fileKey == null || fileKey.isEmpty()) {
            return FavoriteUtils.INSTANCE.getLocalFilePath(record);
        } else {
            // Unlike the File helpers above, this returns image_path unchanged, so the result is
            // null when the record has no image_path.
            return record.getImage_path();
        }
    }

    public static final File file(String path) {
        return new File(path);
    }

    public static final void formatAdminType(TextView textView, int adminType) {
        // Any positive type shows the label: 9 shows group_manager and every other positive value
        // shows group_administrator. Zero or negative hides the view with GONE, so it also takes
        // no layout space.
        if (adminType > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(adminType == 9
                    ? AppContextWrapper.Companion.getApplicationContext().getString(R.string.group_manager)
                    : AppContextWrapper.Companion.getApplicationContext().getString(R.string.group_administrator));
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
