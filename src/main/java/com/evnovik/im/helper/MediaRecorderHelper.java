/*
 * The surface callback drives the camera: surfaceCreated opens it and starts the preview,
 * surfaceDestroyed releases it, and changeCamera reopens it with the other facing. takePicture and
 * the record calls leave their result in shared fields (photoFile, mTargetFile, frame,
 * measureModel, resultTime), which getFrameAtTime, getMeasureModel and saveOutput read.
 * stopRecordUnSave clears those fields and deletes the files. A recording borrows the camera by
 * unlocking it, and releaseRecorder locks it back.
 */
package com.evnovik.im.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evnovik.im.core.model.MeasureModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera of the capture screens: previews on the given surface, takes a photo or records a
 * video (with sound) into the cache folder, and hands out the kept files with their size and length.
 */
public class MediaRecorderHelper implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private final Activity activity;
    private Camera camera;
    private MediaRecorder recorder;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private long startTime;
    /**
     * Length of the last kept recording in ms, set to 0 by stopRecordUnSave.
     */
    private long resultTime;
    /**
     * Cached picture: either the taken photo or the video frame read by getFrameAtTime.
     */
    private Bitmap frame;
    private File photoFile;
    /**
     * Size of the last photo or video, with the length in ms for a video and 0 for a photo.
     */
    private MeasureModel measureModel;

    /** The recorded video; null before a recording and after one is discarded. */
    public File mTargetFile;

    public MediaRecorderHelper(SurfaceView surfaceView, Activity activity) {
        this.surfaceView = surfaceView;
        this.activity = activity;
        surfaceView.getHolder().addCallback(this);
    }

    public interface TakePhotoCallback {
        /** A photo of the screen's shape, shown filling the screen. */
        void onTakePhoto(Bitmap bitmap);

        /** A photo of another shape, shown whole. */
        void onTakeFitCenterPhoto(Bitmap bitmap);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera can only preview once the surface exists, so opening waits for this call.
        startPreView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    public void startPreView() {
        try {
            // The display orientation is set only when the camera opens, so a reused camera keeps
            // the one it had.
            if (camera == null) {
                camera = Camera.open(cameraId);
                camera.setDisplayOrientation(displayRotation());
            }
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // On any failure, such as a busy camera, camera ends up null, which takePicture and
            // startRecord check.
            releaseCamera();
        }
    }

    public void changeCamera() {
        // Flips between the back and front ids. The camera has to be closed and opened again to
        // switch.
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        releaseCamera();
        startPreView();
    }

    public void takePicture(final TakePhotoCallback callback) {
        if (camera == null) return;
        camera.takePicture(null, null, (data, cam) -> {
            if (data == null) return;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) return;
            Matrix matrix = new Matrix();
            matrix.postRotate(pictureRotation());
            // Rotates the decoded JPEG by pictureRotation, so the saved photo and its measured
            // size follow that rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            photoFile = new File(activity.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            // If the file can't be written, the photo still goes to the callback, but saveOutput
            // will find no photo file.
            if (!writeJpeg(bitmap, photoFile)) photoFile = null;
            measureModel = measure(bitmap.getWidth(), bitmap.getHeight(), 0);
            frame = bitmap;
            // A picture taller than wide, such as 1080×1920, goes to onTakePhoto; a square or
            // wider one goes to onTakeFitCenterPhoto.
            if (bitmap.getHeight() > bitmap.getWidth()) callback.onTakePhoto(bitmap);
            else callback.onTakeFitCenterPhoto(bitmap);
        });
    }

    public void startRecord() {
        // Discards any earlier photo or video first, so only one result exists at a time.
        stopRecordUnSave();
        try {
            if (camera == null) startPreView();
            recorder = new MediaRecorder();
            if (camera != null) {
                // The camera must be unlocked before MediaRecorder can use it; releaseRecorder
                // locks it again.
                camera.unlock();
                recorder.setCamera(camera);
            }
            // MediaRecorder requires this order: sources, then output format, then encoders, then
            // output file, with prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Stored as a hint in the file, so players rotate the video the same way as the photo.
            recorder.setOrientationHint(pictureRotation());
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            mTargetFile = new File(activity.getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4");
            recorder.setOutputFile(mTargetFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            // A failed start leaves no recorder and no target file, so stopRecordSave then returns
            // at once.
            releaseRecorder();
            mTargetFile = null;
        }
    }

    /** Ends the recording and keeps it; a recording that could not be finished is dropped. */
    public void stopRecordSave() {
        if (recorder == null) return;
        // Measured before stop, so the time stop takes is not counted.
        resultTime = System.currentTimeMillis() - startTime;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no usable data was recorded, such as when it is stopped right after
            // start; the file is then deleted.
            deleteVideo();
        }
        releaseRecorder();
        // Clears any cached picture, so the frame is read from the new video.
        frame = null;
        Bitmap first = getFrameAtTime();
        if (first != null) measureModel = measure(first.getWidth(), first.getHeight(), resultTime);
    }

    /** Ends any recording and drops the taken photo or video. */
    public void stopRecordUnSave() {
        if (recorder != null) {
            try {
                // A stop failure is ignored because deleteVideo drops the file anyway.
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            releaseRecorder();
        }
        deleteVideo();
        if (photoFile != null) photoFile.delete();
        photoFile = null;
        frame = null;
        measureModel = null;
        resultTime = 0;
    }

    /** The recorded length in milliseconds, counting while the recording runs. */
    public float getDuration() {
        // While recording, 2.5 s after start this returns 2500; after stopRecordSave it returns
        // the kept length.
        return recorder != null ? System.currentTimeMillis() - startTime : resultTime;
    }

    public long getResultTime() {
        return resultTime;
    }

    public MeasureModel getMeasureModel() {
        return measureModel;
    }

    /** The first frame of the kept video, or the taken photo; null when there is none. */
    public Bitmap getFrameAtTime() {
        if (frame != null) return frame;
        // MediaMetadataRetriever can't read a missing or empty file, so none is tried.
        if (mTargetFile == null || !mTargetFile.exists() || mTargetFile.length() == 0) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mTargetFile.getAbsolutePath());
            // The frame is cached, so later calls skip the retriever.
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            frame = null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return frame;
    }

    /** The photo alone, or the video followed by its first frame as a picture; null when nothing was kept. */
    public List<File> saveOutput() {
        List<File> files = new ArrayList<>();
        // A photo wins: if one exists, the video is not looked at.
        if (photoFile != null && photoFile.exists()) {
            files.add(photoFile);
            return files;
        }
        Bitmap first = getFrameAtTime();
        // A video whose frame can't be read yields null, even though the file exists.
        if (mTargetFile == null || !mTargetFile.exists() || first == null) return null;
        // VID_123.mp4 gives VID_123.jpg beside it in the cache folder.
        File frameFile = new File(activity.getCacheDir(), mTargetFile.getName().replace(".mp4", ".jpg"));
        files.add(mTargetFile);
        // If the picture can't be written, the list holds only the video.
        if (writeJpeg(first, frameFile)) files.add(frameFile);
        return files;
    }

    /** Lets go of the camera and the recorder when the screen closes. */
    public void stopListener() {
        // Removed first, so the surface no longer reopens the camera through surfaceCreated.
        surfaceView.getHolder().removeCallback(this);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            releaseRecorder();
        }
        releaseCamera();
    }

    private MeasureModel measure(int width, int height, long duration) {
        MeasureModel model = new MeasureModel();
        model.setWidth(width);
        model.setHeight(height);
        model.setDuration(duration);
        return model;
    }

    private int displayRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return 0;
        }
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored: orientation 270 with the screen upright gives (360 −
            // 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 with the screen upright gives 90, and with the screen turned
        // 90 degrees it gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    private int pictureRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return 0;
        }
        int rotation = displayRotation();
        // The front value is mirrored back, so a display value of 90 becomes 270; the back camera
        // uses the display value as is.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; try-with-resources closes the stream, and any failure returns false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    private void deleteVideo() {
        if (mTargetFile != null) mTargetFile.delete();
        mTargetFile = null;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                // Takes the camera back from the recorder, so preview and takePicture can use it
                // again.
                camera.lock();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
