/*
 * Shows and edits the photo, video and file download modes and the photo and video auto-save
 * flags, all held in one DownloadSettingRecord. initView loads the record, pushes it into a lazily
 * built view model, and wires three rows to the same choice dialog from showDownloadDialog. Each
 * row writes the chosen code to its own field, saves, and republishes the record. The view model's
 * observer redraws three labels and two switches from the record and rebinds the switch handlers
 * each time it fires. Because the observer looks views up by id, it relies on the layout from
 * onCreate being in place when it runs.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.listener.AssertedSuccessListener;
import com.evnovik.im.common.listener.ListenableFuture;
import com.evnovik.im.common.listener.SettableFuture;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.widget.Switch;
import com.evnovik.im.core.database.DownloadSettingRecord;
import com.evnovik.im.core.database.dao.DownloadSettingHelper;
import com.evnovik.im.viewmodel.DataViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class DownloadSettingActivity
    extends BaseToolbarActivity {

    /**
     * Built on the first getValue call. Later calls reuse the same instance, so its observer is
     * registered once.
     */
    private final Lazy<DataViewModel<DownloadSettingRecord>> viewModelDelegate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evnovik.im.R.layout.activity_download_setting);
    }

    /**
     * The future completes with 1, 2 or 3 when the first, second or third item is picked. This
     * item order must match getDownloadState and DialogChoiceListener. Closing the dialog without
     * a pick leaves the future unset here, so no listener runs.
     */
    final ListenableFuture<Integer> showDownloadDialog() {
        SettableFuture<Integer> future = new SettableFuture<Integer>();
        DialogHelper
                .INSTANCE.showItemsChooseDialog(
                        this,
                        new java.lang.String[]{
                                getString(com.evnovik.im.R.string.wi_fi_and_cellular),
                                "WI-FI",
                                getString(com.evnovik.im.R.string.closed)
                        },
                        new com.evnovik.im.activity.DialogChoiceListener(future)
                ).show();
        return future;
    }

    final DataViewModel<DownloadSettingRecord> getViewModel() {
        return this.viewModelDelegate.getValue();
    }

    /**
     * Reverses the dialog's item order. For example, 1 gives the Wi-Fi-and-cellular label, 2 gives
     * the Wi-Fi label, and any other value, such as 3 or 0, gives the closed label.
     */
    private final java.lang.String getDownloadState(int i) {
        switch (i) {
            case 1:
                return getString(com.evnovik.im.R.string.wi_fi_and_cellular);
            case 2:
                return "WI-FI";
            default:
                return getString(com.evnovik.im.R.string.closed);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        this.setTitle((CharSequence) getString(com.evnovik.im.R.string.setting));
        // All three row handlers below capture this one record, so every change is applied to and
        // saved from the same object.
        final DownloadSettingRecord downloadSettingRecord = DownloadSettingHelper.INSTANCE.getDownloadSettingRecord();

        // This is the first getViewModel call in this class, so it also builds the view model and
        // its observer; setting the value then draws the current state.
        this.getViewModel().setValue(downloadSettingRecord);
        ((LinearLayout) findViewById(com.evnovik.im.R.id.llPhotoDownloadToggle)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                final ListenableFuture<Integer> future = DownloadSettingActivity.this.showDownloadDialog();
                future.addListener(new AssertedSuccessListener<Integer>() {

                    @Override
                    public void onSuccess(Integer result) {
                        // The order is write, persist, then republish. The final setValue makes
                        // the observer rerun and refresh the row label to the new mode.
                        try {
                            downloadSettingRecord.setPhotoDownloadState(future.get());
                            downloadSettingRecord.saveOrUpdate();
                            DownloadSettingActivity.this.getViewModel().setValue(downloadSettingRecord);
                        } catch (Throwable thrown) {
                            // rethrow passes any checked exception from get through unchanged,
                            // without wrapping it.
                            throw rethrow(thrown);
                        }
                    }

                });
            }
        });
        ((LinearLayout)this.findViewById(com.evnovik.im.R.id.llVideoDownloadToggle)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                final ListenableFuture<Integer> future = DownloadSettingActivity.this.showDownloadDialog();
                future.addListener(new AssertedSuccessListener<Integer>() {

                    @Override
                    public void onSuccess(Integer result) {
                        try {
                            // The cast unboxes the Integer from get. A null result would throw
                            // NullPointerException here.
                            downloadSettingRecord.setVideoDownloadState((int) future.get());
                            downloadSettingRecord.saveOrUpdate();
                            DownloadSettingActivity.this.getViewModel().setValue(downloadSettingRecord);
                        } catch (Throwable thrown) {
                            throw rethrow(thrown);
                        }
                    }

                });
            }
        });
        ((LinearLayout) this.findViewById(com.evnovik.im.R.id.llFileDownloadToggle)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                final ListenableFuture<Integer> future = DownloadSettingActivity.this.showDownloadDialog();
                future.addListener(new AssertedSuccessListener<Integer>() {

                    @Override
                    public void onSuccess(Integer result) {
                        try {
                            // Same flow as the photo and video rows, applied to the file field.
                            downloadSettingRecord.setFileDownloadState(future.get());
                            downloadSettingRecord.saveOrUpdate();
                            DownloadSettingActivity.this.getViewModel().setValue(downloadSettingRecord);
                        } catch (Throwable thrown) {
                            throw rethrow(thrown);
                        }
                    }

                });
            }
        });
    }

    public DownloadSettingActivity() {
        // This only declares the lazy factory. The view model is made and observed, with this
        // activity as lifecycle owner, when getViewModel is first called.
        this.viewModelDelegate = LazyKt.lazy(new Function0<DataViewModel<DownloadSettingRecord>>() {
            @Override
            public final DataViewModel<DownloadSettingRecord> invoke() {
                DataViewModel<DownloadSettingRecord> viewModel = new DataViewModel<>();
                viewModel.observe(DownloadSettingActivity.this,
                        new Observer<DownloadSettingRecord>() {
                    // Runs on each published value and rereads all five views from the record, so
                    // one setValue refreshes every row.
                    public final void onChanged(final DownloadSettingRecord it) {
                        TextView tvPhotoDownloadToggle = (TextView)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.tvPhotoDownloadToggle);
                        tvPhotoDownloadToggle.setText(DownloadSettingActivity.this.getDownloadState(it.getPhotoDownloadState()));
                        TextView tvVideoDownloadToggle = (TextView)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.tvVideoDownloadToggle);
                        tvVideoDownloadToggle.setText(DownloadSettingActivity.this.getDownloadState(it.getVideoDownloadState()));
                        TextView tvFileDownloadToggle = (TextView)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.tvFileDownloadToggle);
                        tvFileDownloadToggle.setText(DownloadSettingActivity.this.getDownloadState(it.getFileDownloadState()));
                        Switch swPhotoAutoSave = (Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swPhotoAutoSave);
                        swPhotoAutoSave.setChecked(it.isPhotoAutoSaveState());
                        Switch swVideoAutoSave = (Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swVideoAutoSave);
                        swVideoAutoSave.setChecked(it.isVideoAutoSaveState());
                        ((Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swPhotoAutoSave)).setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {

                                Switch swPhotoAutoSave =  (Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swPhotoAutoSave);
                                // The new state is the opposite of what the switch now shows. For
                                // example, a checked switch gives false, which is set on the
                                // switch and saved to the record.
                                boolean checked = !swPhotoAutoSave.isChecked();
                                Switch photo = (Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swPhotoAutoSave);
                                photo.setChecked(checked);
                                it.setPhotoAutoSaveState(checked);
                                // The record is saved but not republished, so the observer does
                                // not rerun for auto-save toggles.
                                it.saveOrUpdate();
                            }
                        });
                        ((Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swVideoAutoSave)).setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {

                                Switch video = (Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swVideoAutoSave);
                                boolean checked = !video.isChecked();
                                Switch videoSaveOrNot = (Switch)DownloadSettingActivity.this.findViewById(com.evnovik.im.R.id.swVideoAutoSave);
                                videoSaveOrNot.setChecked(checked);
                                it.setVideoAutoSaveState(checked);
                                it.saveOrUpdate();
                            }
                        });
                    }
                });
                return viewModel;
            }
        });
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, escape as is. The declared
     * RuntimeException is never returned; it only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
