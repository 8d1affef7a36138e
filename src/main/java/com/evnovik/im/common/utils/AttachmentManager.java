/*
 * Centralizes how chat attachments are named, stored, shown and opened. Type strings from messages
 * select localized labels, MessageType constants, download and favorite directories, and file
 * names. File names are built from a message id with a shared prefix and a suffix chosen by type
 * or taken from the stored name. MIME types from MediaFileUtil pick file icons at three sizes and
 * decide which view intent openFile builds; each intent that points at a file gets its URI from
 * getUri. Document picking first asks for storage permission, and StoragePermissionConsumer then
 * calls back into selectMediaType through INSTANCE.
 */
package com.evnovik.im.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.tbruyelle.rxpermissions2.RxPermissions;

import com.evnovik.im.common.R;
import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.database.ChatCollectionMessage;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FavoriteRecord;
import com.evnovik.im.core.model.MessageType;
import com.evnovik.im.core.model.QRCodeStatus;
import com.evnovik.im.core.utils.MediaFileUtil;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.File;

/**
 * Attachment
 */
public final class AttachmentManager {
    /**
     * Log tag for the picker fallback warnings in selectMediaType.
     */
    public static final String TAG = "AttachmentManager";

    /**
     * Prefixes are matched with startsWith against full MIME types, so "audio/aac" and "video/mp4"
     * both take the media branch.
     */
    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";

    /**
     * Shared instance; StoragePermissionConsumer uses it to reach the package-private
     * selectMediaType.
     */
    public static final AttachmentManager INSTANCE = new AttachmentManager();

    // MD5 of the current user's id, computed lazily on first use
    private static final Lazy userPathLazy = LazyKt.lazy(UserPathProvider.INSTANCE);

    /**
     * Private so INSTANCE stays the only instance.
     */
    private AttachmentManager() {
    }

    /**
     * Builds a plain ACTION_VIEW intent for non-media files. NEW_TASK is needed because openFile
     * may be handed a non-Activity context, and starting an activity from such a context requires
     * it. getUri must run before the intent is launched, since on newer releases it also adds the
     * read-grant flag to this same intent.
     */
    private static Intent generateCommonIntent(Context context, String filePath, String mimeType) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(filePath);
        Uri uri = getUri(context, intent, file);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Chooses the intent shape by MIME prefix: "video/mp4" or "audio/mpeg" go to
     * generateVideoAudioIntent, while "application/pdf" or a null type go to generateCommonIntent.
     */
    private static Intent generateFileIntent(Context context, String filePath, String mimeType) {
        Intent intent;

        if (mimeType != null && (mimeType.startsWith(VIDEO) || mimeType.startsWith(AUDIO))) {
            intent = generateVideoAudioIntent(context, filePath, mimeType);
        } else {
            intent = generateCommonIntent(context, filePath, mimeType);
        }
        return intent;
    }

    /**
     * Same ACTION_VIEW setup as generateCommonIntent, plus CLEAR_TOP and two integer extras set to
     * 0 for the receiving player.
     */
    private static Intent generateVideoAudioIntent(Context context, String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        File file = new File(filePath);
        Uri uri = getUri(context, intent, file);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    private static Intent generateVideoWordIntent(Context context, String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    private static Uri getUri(Context context, Intent intent, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Launches a content picker for type, optionally narrowed by extraMimeType, with results
     * delivered to activity under requestCode. On KitKat and later it tries ACTION_OPEN_DOCUMENT
     * first and returns on success. If no activity handles that, the same intent, extras included,
     * is retried as ACTION_GET_CONTENT, which is also the only path on older releases. When both
     * fail, the user sees a toast and nothing is started.
     */
    final void selectMediaType(@NonNull Activity activity, @NonNull String type,
                               @Nullable String[] extraMimeType, int requestCode) {
        final Intent intent = new Intent();
        intent.setType(type);

        if (extraMimeType != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeType);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            try {
                activity.startActivityForResult(intent, requestCode);
                return;
            } catch (ActivityNotFoundException e) {
                LogUtils.w(TAG, "couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.");
            }
        }

        // Reached either on pre-KitKat devices or after no document picker was found.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException anfe) {
            Log.w(TAG, "couldn't complete ACTION_GET_CONTENT intent, no activity found. falling back.");
            Toast.makeText(activity, AppContextWrapper.Companion.getApplicationContext().getString(R.string.AttachmentManager_cant_open_media_selection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a message type string to its localized preview label. "image", "audio" and "video" get
     * their own strings, and every other value, "file" included, gets the generic file label.
     * Example: "location" returns chat_file_type.
     */
    public static String getChatContent(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        switch (type) {

            case "image":
                String pictureType = AppContextWrapper.Companion.getApplicationContext().getString(R.string.chat_picture_type);
                Intrinsics.checkNotNullExpressionValue((Object) pictureType, "AppContextWrapper.getApp….string.chat_picture_type)");
                return pictureType;

            case "audio":
                String voiceType = AppContextWrapper.Companion.getApplicationContext().getString(R.string.chat_voice_type);
                Intrinsics.checkNotNullExpressionValue((Object) voiceType, "AppContextWrapper.getApp…R.string.chat_voice_type)");
                return voiceType;

            case "video":
                String videoType = AppContextWrapper.Companion.getApplicationContext().getString(R.string.chat_video_type);
                Intrinsics.checkNotNullExpressionValue((Object) videoType, "AppContextWrapper.getApp…R.string.chat_video_type)");
                return videoType;

            default:
                String fileType = AppContextWrapper.Companion.getApplicationContext().getString(R.string.chat_file_type);
                Intrinsics.checkNotNullExpressionValue((Object) fileType, "AppContextWrapper.getApp…(R.string.chat_file_type)");
                return fileType;
        }
    }

    /**
     * Classifies a path by extension checks in the fixed order image, video, audio, so a path
     * matching more than one check takes the first. Anything unmatched becomes "file". The results
     * are keys that getChatContent and getMessageType accept.
     */
    public static String getChatMessageType(String path) {
        Intrinsics.checkNotNullParameter(path, "path");

        String chatType;

        if (MediaFileUtil.isImageFileType(path)) {
            chatType = "image";
        } else if (MediaFileUtil.isVideoFileType(path)) {
            chatType = "video";
        } else if (MediaFileUtil.isAudioFileType(path)) {
            chatType = "audio";
        } else {
            chatType = "file";
        }
        return chatType;
    }

    /**
     * Names the local copy of a favorited item as the prefix plus message id and a type-specific
     * ending. Images reuse getOriginalPath, video ends ".mp4", audio ".aac" and collections
     * ".txt". Other types keep only the extension of the stored name. Example: id "42" with file
     * name "docs/report.pdf" gives segment "report.pdf", suffix ".pdf", result prefix + "42.pdf".
     * If the segment is empty, "." or "..", the fallback "" yields an empty suffix, so the result
     * is prefix plus id.
     */
    public static String getDownloadFileName(FavoriteRecord favoriteRecord) {
        Intrinsics.checkNotNullParameter(favoriteRecord, "favoriteRecord");
        String fileName = null;

        String type = favoriteRecord.getType();
        if (Intrinsics.areEqual((Object) type, (Object) MessageType.IMAGE.type)) {
            fileName = getOriginalPath(favoriteRecord.getMessageId());
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.VIDEO.type)) {
            fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".mp4";
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.AUDIO.type)) {
            fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".aac";
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.COLLECTION.type)) {
            fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".txt";
        } else {
            fileName = "Chatapp_" + favoriteRecord.getMessageId()
                    + getSuffix(lastPathSegment(favoriteRecord.getFileName(), ""));
        }
        return fileName;
    }

    /**
     * Same scheme for collection messages, with two differences. Image and location share a branch
     * that picks ".gif" when MediaFileUtil recognises the stored name as a GIF and ".jpg"
     * otherwise, and audio ends in ".wav". Other types keep the last segment of the stored name
     * whole, falling back to prefix plus id when that segment is empty, "." or "..".
     */
    public static String getDownloadFileName(ChatCollectionMessage chatCollectionMessage) {
        Intrinsics.checkNotNullParameter(chatCollectionMessage, "chatCollectionMessage");

        String fileName = null;

        String type = chatCollectionMessage.getType();
        if (Intrinsics.areEqual((Object) type, (Object) MessageType.IMAGE.type)
                || Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type)) {
            if (MediaFileUtil.isImageGifFileType(chatCollectionMessage.getFileName())) {
                fileName = "Chatapp_" + chatCollectionMessage.getMessageId() + ".gif";
            } else {
                fileName = "Chatapp_" + chatCollectionMessage.getMessageId() + ".jpg";
            }
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.VIDEO.type)) {
            fileName = "Chatapp_" + chatCollectionMessage.getMessageId() + ".mp4";
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.AUDIO.type)) {
            fileName = "Chatapp_" + chatCollectionMessage.getMessageId() + ".wav";
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.COLLECTION.type)) {
            fileName = "Chatapp_" + chatCollectionMessage.getMessageId() + ".txt";
        } else {
            fileName = lastPathSegment(chatCollectionMessage.getFileName(),
                    "Chatapp_" + chatCollectionMessage.getMessageId());
        }
        return fileName;
    }

    /**
     * Same rules as the ChatCollectionMessage overload, applied to chat messages, except that
     * audio ends in ".aac".
     */
    public static String getDownloadFileName(ChatMessage favoriteRecord) {
        Intrinsics.checkNotNullParameter(favoriteRecord, "favoriteRecord");
        String fileName = null;

        String type = favoriteRecord.getType();
        if (Intrinsics.areEqual((Object) type, (Object) MessageType.IMAGE.type)
                || Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type)) {
            if (MediaFileUtil.isImageGifFileType(favoriteRecord.getFileName())) {
                fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".gif";
            } else {
                fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".jpg";
            }
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.VIDEO.type)) {
            fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".mp4";
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.AUDIO.type)) {
            fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".aac";
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.COLLECTION.type)) {
            fileName = "Chatapp_" + favoriteRecord.getMessageId() + ".txt";
        } else {
            fileName = lastPathSegment(favoriteRecord.getFileName(),
                    "Chatapp_" + favoriteRecord.getMessageId());
        }
        return fileName;
    }

    /**
     * Cuts off everything up to the later of the last '/' or '\\', so "a/b\\c.txt" gives "c.txt"
     * and a name with neither separator is returned whole. An empty result, "." or ".." returns
     * fallback instead, since those name a directory rather than a file. Null input returns null.
     */
    private static String lastPathSegment(String fileName, String fallback) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf returns -1 when a separator is absent; max(-1, -1) + 1 is 0, which keeps the
        // whole string.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return fallback;
        }
        return name;
    }

    /**
     * Picks the download directory for a message type. Location shares the image directory, and
     * types not listed go to the documents directory. A missing directory is created with its
     * parents before the path is returned, so callers can write into it directly.
     */
    public static String getDownloadPath(String type) {
        String path;

        if (Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type)
                || Intrinsics.areEqual((Object) type, (Object) MessageType.IMAGE.type)) {
            path = FolderUtil.INSTANCE.getImageFileDir().getAbsolutePath();
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.VIDEO.type)) {
            path = FolderUtil.INSTANCE.getVideoFileDir().getAbsolutePath();
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.AUDIO.type)) {
            path = FolderUtil.INSTANCE.getAudioFileDir().getAbsolutePath();
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.COLLECTION.type)) {
            path = FolderUtil.INSTANCE.getCollectionFileDir().getAbsolutePath();
        } else {
            path = FolderUtil.INSTANCE.getDocumentFileDir().getAbsolutePath();
        }
        // The mkdirs result is ignored; the following createOrExistsDir call is given the same
        // path.
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        RxCrashUtils.createOrExistsDir(path);

        return path;
    }

    /**
     * Location of a favorited image's original: the favorite directory for the record's type
     * joined with the getOriginalPath name. Creating that directory is a side effect of
     * getFavoritePath.
     */
    public static File getFavoriteImgOriginalPath(FavoriteRecord favoriteRecord) {
        Intrinsics.checkNotNullParameter(favoriteRecord, "favoriteRecord");
        return new File(getFavoritePath(favoriteRecord.getType()), getOriginalPath(favoriteRecord.getMessageId()));
    }

    /**
     * Builds the per-user favorites directory: media dir, ".Favorite", a dot plus the hashed user
     * segment, then chatType for image, video and audio, or "Documents" for anything else.
     * Example: chatType "video" gives "<media>/.Favorite/.<hash>/video". The leading dots hide the
     * folders by the usual dot-file convention, and the hashed segment keeps each user's favorites
     * apart. The directory is created with its parents if missing.
     */
    public static String getFavoritePath(String chatType) {
        Intrinsics.checkNotNullParameter(chatType, "chatType");

        String path;
        String basePath = FolderUtil.INSTANCE.getMediaFileDir().getAbsolutePath();
        if (Intrinsics.areEqual((Object) chatType, (Object) MessageType.IMAGE.type)) {
            path = (basePath + File.separator + ".Favorite" + File.separator + "." + getUserPath() + File.separator + chatType);
        } else if (Intrinsics.areEqual((Object) chatType, (Object) MessageType.VIDEO.type)) {
            path = (basePath + File.separator + ".Favorite" + File.separator + "." + getUserPath() + File.separator + chatType);
        } else if (Intrinsics.areEqual((Object) chatType, (Object) MessageType.AUDIO.type)) {
            path = (basePath + File.separator + ".Favorite" + File.separator + "." + getUserPath() + File.separator + chatType);
        } else {
            path = (basePath + File.separator + ".Favorite" + File.separator + "." + getUserPath() + File.separator + "Documents");
        }
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * Favorite directory for the record's type joined with getDownloadFileName, so the name
     * follows that method's per-type endings.
     */
    public static File getFavoriteVideoPath(FavoriteRecord favoriteRecord) {
        Intrinsics.checkNotNullParameter(favoriteRecord, "favoriteRecord");
        return new File(getFavoritePath(favoriteRecord.getType()), getDownloadFileName(favoriteRecord));
    }

    /**
     * Joins prefix, id and suffix with nothing inserted between them, so suffix must carry its own
     * dot, e.g. ".pdf".
     */
    public static String getFilePath(String messageId, String suffix) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(suffix, "suffix");
        return "Chatapp_" + messageId + suffix;
    }

    /**
     * Returns the 48dp icon for a file name. Known document and archive MIME types are matched
     * first. Otherwise, extension checks pick a music or video icon, and anything else gets the
     * unknown-file icon. Legacy and OpenXML Office types share one icon per family, and zip and
     * rar share the archive icon.
     */
    public static int getFileTypeBigResource(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        int res;

        String mimeType = MediaFileUtil.getMimeType(fileName);
        // Switching on a null String throws NullPointerException, so an unrecognised extension
        // must skip straight to the audio and video checks.
        if (mimeType != null) {
            switch (mimeType) {
                case "application/pdf":
                    res = R.drawable.ic_file_pdf_48dp;
                    return res;
                case "application/vnd.ms-powerpoint":
                    res = R.drawable.ic_file_ppt_48dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    res = R.drawable.ic_file_ppt_48dp;
                    return res;
                case "application/msword":
                    res = R.drawable.ic_file_word_48dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    res = R.drawable.ic_file_word_48dp;
                    return res;
                case "application/vnd.ms-excel":
                    res = R.drawable.ic_file_excel_48dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    res = R.drawable.ic_file_excel_48dp;
                    return res;
                case "text/html":
                    res = R.drawable.ic_file_html_48dp;
                    return res;
                case "text/plain":
                    res = R.drawable.ic_file_txt_48dp;
                    return res;
                case "application/zip":
                    res = R.drawable.ic_compression_48dp;
                    return res;
                case "application/rar":
                    res = R.drawable.ic_compression_48dp;
                    return res;
                default:
                    break;
            }
        }

        // Only reached when the MIME type is null or not in the list above.
        if (MediaFileUtil.isAudioFileType(fileName)) {
            res = R.drawable.ic_file_music_48dp;
            return res;
        }
        if (MediaFileUtil.isVideoFileType(fileName)) {
            res = R.drawable.ic_file_video_48dp;
            return res;
        }
        res = R.drawable.ic_file_unkown_48dp;
        return res;
    }

    /**
     * 24dp counterpart of getFileTypeBigResource with the same matching order; here plain text
     * uses a drawable while the other icons come from mipmaps.
     */
    public static int getFileTypeMediumResource(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        int res;

        String mimeType = MediaFileUtil.getMimeType(fileName);
        if (mimeType != null) {
            switch (mimeType) {
                case "application/pdf":
                    res = R.mipmap.ic_file_pdf_24dp;
                    return res;
                case "application/vnd.ms-powerpoint":
                    res = R.mipmap.ic_file_ppt_24dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    res = R.mipmap.ic_file_ppt_24dp;
                    return res;
                case "application/msword":
                    res = R.mipmap.ic_file_word_24dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    res = R.mipmap.ic_file_word_24dp;
                    return res;
                case "application/vnd.ms-excel":
                    res = R.mipmap.ic_file_excel_24dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    res = R.mipmap.ic_file_excel_24dp;
                    return res;
                case "text/html":
                    res = R.mipmap.ic_file_html_24dp;
                    return res;
                case "text/plain":
                    res = R.drawable.ic_file_txt_24dp;
                    return res;
                case "application/zip":
                    res = R.mipmap.ic_compression_24dp;
                    return res;
                case "application/rar":
                    res = R.mipmap.ic_compression_24dp;
                    return res;
                default:
                    break;
            }
        }


        if (MediaFileUtil.isAudioFileType(fileName)) {
            res = R.mipmap.ic_file_music_24dp;
            return res;
        }
        if (MediaFileUtil.isVideoFileType(fileName)) {
            res = R.mipmap.ic_file_video_24dp;
            return res;
        }
        res = R.mipmap.ic_file_unkown_24dp;
        return res;
    }

    /**
     * 36dp counterpart of getFileTypeBigResource with the same matching order and fallbacks.
     */
    public static int getFileTypeResource(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        int res;

        String mimeType = MediaFileUtil.getMimeType(fileName);
        if (mimeType != null) {
            switch (mimeType) {
                case "application/pdf":
                    res = R.mipmap.ic_file_pdf_36dp;
                    return res;
                case "application/vnd.ms-powerpoint":
                    res = R.mipmap.ic_file_ppt_36dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    res = R.mipmap.ic_file_ppt_36dp;
                    return res;
                case "application/msword":
                    res = R.mipmap.ic_file_word_36dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    res = R.mipmap.ic_file_word_36dp;
                    return res;
                case "application/vnd.ms-excel":
                    res = R.mipmap.ic_file_excel_36dp;
                    return res;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    res = R.mipmap.ic_file_excel_36dp;
                    return res;
                case "text/html":
                    res = R.mipmap.ic_file_html_36dp;
                    return res;
                case "text/plain":
                    res = R.mipmap.ic_file_text_36dp;
                    return res;
                case "application/zip":
                    res = R.mipmap.ic_compression_36dp;
                    return res;
                case "application/rar":
                    res = R.mipmap.ic_compression_36dp;
                    return res;
                default:
                    break;
            }
        }

        if (MediaFileUtil.isAudioFileType(fileName)) {
            res = R.mipmap.ic_file_music_36dp;
            return res;
        }
        if (MediaFileUtil.isVideoFileType(fileName)) {
            res = R.mipmap.ic_file_video_36dp;
            return res;
        }
        res = R.mipmap.ic_file_unkown_36dp;
        return res;
    }

    /**
     * Turns a type key, such as one from getChatMessageType, into a MessageType. Unknown keys,
     * e.g. "collection" or "", fall to TEXT rather than failing.
     */
    public static MessageType getMessageType(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        MessageType messageType;

        switch (type) {
            case "image":
                messageType = MessageType.IMAGE;
                break;
            case "audio":
                messageType = MessageType.AUDIO;
                break;
            case "video":
                messageType = MessageType.VIDEO;
                break;
            case "location":
                messageType = MessageType.LOCATION;
                break;
            case "file":
                messageType = MessageType.FILE;
                break;
            default:
                messageType = MessageType.TEXT;
                break;
        }
        return messageType;
    }

    /**
     * Name of a full-size image: prefix, id and "_original.jpg". getThumbnailPath uses the same
     * pattern with "_thumbnail.jpg", so both files of one message can sit in one directory.
     */
    public static String getOriginalPath(String messageId) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        return "Chatapp_" + messageId + "_original.jpg";
    }

    /**
     * Returns the text from the first dot to the end, dot included. Example: "photo.jpg" gives
     * ".jpg", "archive.tar.gz" gives ".tar.gz", and "README" gives "".
     */
    public static String getSuffix(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        String _fileName = fileName;

        int dotIndex = StringsKt.indexOf((CharSequence) _fileName, ".", 0, false);
        // a name without an extension has no suffix
        if (dotIndex < 0) {
            return "";
        }
        _fileName = _fileName.substring(dotIndex, _fileName.length());
        Intrinsics.checkNotNullExpressionValue((java.lang.Object) _fileName, "(this as java.lang.Strin…ing(startIndex, endIndex)");
        return _fileName;
    }

    public static String getThumbnailPath(String messageId) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        return "Chatapp_" + messageId + "_thumbnail.jpg";
    }

    /**
     * Reading the lazy value runs UserPathProvider once; later calls reuse the same string for as
     * long as the class is loaded.
     */
    private static String getUserPath() {
        return (String) userPathLazy.getValue();
    }

    /**
     * fileSize must be a decimal number string, or parseLong throws NumberFormatException. The
     * bound is inclusive: "2000000" is true, "2000001" is false.
     */
    public static boolean isAutoDownload(String fileSize) {
        Intrinsics.checkNotNullParameter(fileSize, "fileSize");
        return Long.parseLong(fileSize) <= 2000000;
    }

    /**
     * Calling this also creates the favorite directory if it is missing, because getFavoritePath
     * does so.
     */
    public static boolean isFavoriteImgOriginalPathExist(FavoriteRecord favoriteRecord) {
        Intrinsics.checkNotNullParameter(favoriteRecord, "favoriteRecord");

        return getFavoriteImgOriginalPath(favoriteRecord).exists();
    }

    /**
     * True for the types whose messages carry a file: FILE, LOCATION, AUDIO, IMAGE and VIDEO. TEXT
     * and every constant not listed, COLLECTION among them, return false.
     */
    public static boolean isUpload(MessageType messageType) {
        Intrinsics.checkNotNullParameter(messageType, "messageType");
        boolean isUploadFile;

        switch (messageType) {
            case FILE:
            case LOCATION:
            case AUDIO:
            case IMAGE:
            case VIDEO:
                isUploadFile = true;
                break;
            case TEXT:
            default:
                isUploadFile = false;
                break;
        }
        return isUploadFile;
    }

    /**
     * Opens a local file in another app. Its MIME type picks the intent shape, and getUri turns
     * the path into a URI the other app can read. When no installed app handles the intent, a
     * short toast is shown instead.
     */
    public static void openFile(Context context, File file) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(file, "file");

        String filePath = file.getPath();

        String mimeType = MediaFileUtil.getMimeType(file);
        try {
            Intent intent = generateFileIntent(context, filePath, mimeType);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.no_app_installed_to_open_this_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the external storage write permission and hands the Boolean result from
     * RxPermissions to StoragePermissionConsumer. That consumer opens the document picker on a
     * grant or shows a message on a denial. CheckResult is suppressed because the returned
     * Disposable is not kept.
     */
    @SuppressLint({"CheckResult"})
    public static void selectDocument(Activity activity, int requestCode) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        new RxPermissions(activity).request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).subscribe(new StoragePermissionConsumer(activity, requestCode));
    }

    public interface Callback {
        void onFail(String errorMsg);

        void onResult(QRCodeStatus qrCodeStatus);
    }
}
