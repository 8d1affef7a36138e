package com.evnovik.im.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.model.MeasureModel;
import com.leo618.zip.IZipCallback;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * File helpers: copying, reading and writing, folders, content uris, the photo album, and
 * password-protected backup archives.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The external storage root. */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static File albumDir() {
        File dir = new File(getSDPath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        dir.mkdirs();
        return dir;
    }

    /** Where a picture copied to the album under this name is. */
    public static File getImageFileCache(String fileName) {
        return new File(albumDir(), fileName);
    }

    /** Copies a file into the photo album under the given name (its own name when null). */
    public static boolean copyFileToAlbumV21(File source, String fileName) {
        return copyFile(source, getImageFileCache(fileName == null ? source.getName() : fileName).getAbsolutePath());
    }

    public static boolean copyFile(String source, String dest) {
        return source != null && copyFile(new File(source), dest);
    }

    /** Copies source to dest, creating dest's folder; false when source is missing or writing fails. */
    public static boolean copyFile(File source, String dest) {
        if (source == null || !source.isFile() || dest == null) return false;
        File target = new File(dest);
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.e("FileUtils", String.valueOf(e));
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /**
     * The name a copy of this file gets when a file of that name exists: "a.jpg" becomes
     * "a(1).jpg", "a(1).jpg" becomes "a(2).jpg".
     */
    public static String getCopyNameFromOriginal(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int n = 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*)\\((\\d+)\\)$").matcher(base);
        if (m.matches()) {
            base = m.group(1);
            n = Integer.parseInt(m.group(2)) + 1;
        }
        return new File(file.getParentFile(), base + "(" + n + ")" + ext).getPath();
    }

    /** Writes the bytes to the path; returns the file, or null when there are none or writing failed. */
    public static File writeFile(byte[] bytes, String path) {
        if (bytes == null || path == null) return null;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file;
        } catch (IOException e) {
            LogUtils.e("FileUtils", String.valueOf(e));
            return null;
        }
    }

    /** Writes the bytes to a new file in the cache folder. */
    public static File writeFile(byte[] bytes) {
        File dir = AppContextWrapper.Companion.getApplicationContext().getCacheDir();
        return writeFile(bytes, new File(dir, UUID.randomUUID().toString()).getAbsolutePath());
    }

    /** The whole file as UTF-8 text; "" when it can't be read. */
    public static String readTextFile(String path) {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isFileInSd(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /** Creates the folder of the path (the path itself when it ends with a separator). */
    public static boolean makeFolders(String path) {
        if (path == null || path.isEmpty()) return false;
        File folder = path.endsWith(File.separator) ? new File(path) : new File(path).getParentFile();
        return folder == null || folder.isDirectory() || folder.mkdirs();
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) return false;
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) deleteDir(child);
        return dir.delete();
    }

    /** Deletes everything in the folder and the folder itself. */
    public static boolean emptyAndDeleteDirectory(File dir) {
        return deleteDir(dir);
    }

    /** The bytes a file or folder takes, all files in it counted. */
    public static long getFileLength(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) size += getFileLength(child);
        return size;
    }

    /** The file path behind a content or file uri, or null when there is none. */
    public static String getPathByUri4kitkat(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (RuntimeException e) {
            LogUtils.e("FileUtils", String.valueOf(e));
        }
        return null;
    }

    public static String getRealFilePath(Context context, Uri uri) {
        return getPathByUri4kitkat(context, uri);
    }

    /** The width, height and duration (ms) of a video file. */
    public static MeasureModel getVideoAtTimePath(String path) {
        MeasureModel model = new MeasureModel();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            model.setWidth(parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            model.setHeight(parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            model.setDuration(parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (RuntimeException e) {
            LogUtils.e("FileUtils", String.valueOf(e));
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return model;
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Extracts a password-protected zip into destDir in the background, reporting start, progress
     * and the outcome.
     */
    public static void unzip(final String zipPath, final String destDir, final String password, final IZipCallback callback) {
        new Thread(() -> {
            if (callback != null) callback.onStart();
            boolean ok;
            try (ZipFile zip = new ZipFile(zipPath, password == null ? null : password.toCharArray())) {
                zip.setRunInThread(true);
                ProgressMonitor monitor = zip.getProgressMonitor();
                zip.extractAll(destDir);
                while (monitor.getState() == ProgressMonitor.State.BUSY) {
                    if (callback != null) callback.onProgress(monitor.getPercentDone());
                    Thread.sleep(50);
                }
                ok = monitor.getResult() == ProgressMonitor.Result.SUCCESS;
                if (ok && callback != null) callback.onProgress(100);
            } catch (Exception e) {
                LogUtils.e("FileUtils", String.valueOf(e));
                ok = false;
            }
            if (callback != null) callback.onFinish(ok);
        }).start();
    }
}
