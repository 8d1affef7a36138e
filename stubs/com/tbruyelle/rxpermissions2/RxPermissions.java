/*
 * Stand-in for RxPermissions 0.x (com.tbruyelle.rxpermissions2.RxPermissions), which no registry serves: asks
 * Android for runtime permissions and reports the answer as an io.reactivex Observable. Permissions already granted
 * are answered at once; the others go through the system request via a headless fragment on the activity, and
 * request(...) emits a single true only when every permission asked for is granted.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** Emits true once if all the permissions are granted (asking for the missing ones), else false. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emit(emitter, true);
                return;
            }
            requestFragment().request(missing.toArray(new String[0]), granted -> emit(emitter, granted));
        });
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void emit(ObservableEmitter<Boolean> emitter, boolean granted) {
        if (!emitter.isDisposed()) {
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }

    @SuppressWarnings("deprecation")
    private PermissionFragment requestFragment() {
        FragmentManager manager = activity.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(TAG);
        if (!(fragment instanceof PermissionFragment)) {
            fragment = new PermissionFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return (PermissionFragment) fragment;
    }

    interface Answer {
        void granted(boolean granted);
    }

    /** Headless fragment that receives the system's answer to a permission request. */
    @SuppressWarnings("deprecation")
    public static class PermissionFragment extends Fragment {
        private final SparseArray<Answer> pending = new SparseArray<>();
        private int nextCode = 1;

        void request(String[] permissions, Answer answer) {
            int code = nextCode++;
            pending.put(code, answer);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Answer answer = pending.get(requestCode);
            if (answer == null) {
                return;
            }
            pending.remove(requestCode);
            boolean all = grantResults.length > 0 && grantResults.length == permissions.length;
            for (int result : grantResults) {
                all &= result == PackageManager.PERMISSION_GRANTED;
            }
            answer.granted(all);
        }
    }
}
