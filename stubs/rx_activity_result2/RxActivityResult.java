/*
 * Stand-in for RxActivityResult 2.x (rx_activity_result2.RxActivityResult), which no registry serves: starts an
 * Intent for a result from an Activity or a Fragment and emits the answer once as an io.reactivex Observable of
 * Result. The result comes back through a headless fragment added to the host activity.
 */
package rx_activity_result2;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Intent;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import io.reactivex.Observable;

public final class RxActivityResult {
    static final String TAG = "RxActivityResult";

    private RxActivityResult() {
    }

    /**
     * Called once from Application.onCreate. Nothing needs hooking into the application here: each result comes
     * back through the fragment that {@link Builder#startIntent} adds to the host activity.
     */
    public static void register(Application app) {
    }

    public static <T extends Activity> Builder<T> on(T activity) {
        return new Builder<>(activity, activity);
    }

    public static <T extends Fragment> Builder<T> on(T fragment) {
        return new Builder<>(fragment, fragment.requireActivity());
    }

    public static final class Builder<T> {
        private final T target;
        private final Activity host;

        Builder(T target, Activity host) {
            this.target = target;
            this.host = host;
        }

        /** Starts the intent when subscribed and emits its result once. */
        public Observable<Result<T>> startIntent(final Intent intent) {
            return Observable.create(emitter -> resultFragment(host).start(intent, (resultCode, data) -> {
                if (!emitter.isDisposed()) {
                    emitter.onNext(new Result<>(target, resultCode, data));
                    emitter.onComplete();
                }
            }));
        }
    }

    @SuppressWarnings("deprecation")
    private static ResultFragment resultFragment(Activity host) {
        FragmentManager manager = host.getFragmentManager();
        android.app.Fragment fragment = manager.findFragmentByTag(TAG);
        if (!(fragment instanceof ResultFragment)) {
            fragment = new ResultFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return (ResultFragment) fragment;
    }

    interface Answer {
        void result(int resultCode, Intent data);
    }

    /** Headless fragment that starts the intents and receives their results. */
    @SuppressWarnings("deprecation")
    public static class ResultFragment extends android.app.Fragment {
        private final SparseArray<Answer> pending = new SparseArray<>();
        private int nextCode = 1;

        void start(Intent intent, Answer answer) {
            int code = nextCode++;
            pending.put(code, answer);
            startActivityForResult(intent, code);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Answer answer = pending.get(requestCode);
            if (answer != null) {
                pending.remove(requestCode);
                answer.result(resultCode, data);
            }
        }
    }
}
