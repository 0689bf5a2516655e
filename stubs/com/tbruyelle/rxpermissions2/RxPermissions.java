// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): own code, written from
// the app's calls. Checks each permission with ContextCompat.checkSelfPermission; those not yet
// granted are asked for through a retained headless support fragment (requestPermissions) and the
// answer is emitted from its onRequestPermissionsResult. When nothing on the device can show the
// system's permission request (no activity answers its intent, as on the JVM under Robolectric),
// the permissions keep their current state and that state is emitted at once (denied = false).
// Subscribe on the main thread.
package com.tbruyelle.rxpermissions2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

public class RxPermissions {

    static final String TAG = "RxPermissions";
    /** The intent the platform starts to ask the user for permissions. */
    private static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** One value: true when every permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).toList().map(new Function<List<Permission>, Boolean>() {
            @Override
            public Boolean apply(List<Permission> answers) {
                for (Permission p : answers) {
                    if (!p.granted) {
                        return false;
                    }
                }
                return true;
            }
        }).toObservable();
    }

    /** One Permission per requested permission, in the order given, then completes. */
    public Observable<Permission> requestEach(final String... permissions) {
        // With no permissions given, this stub completes without emitting anything, and request
        // then gives true; the library throws IllegalArgumentException for an empty list instead.
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final List<String> missing = new ArrayList<>();
                for (String p : permissions) {
                    if (!isGranted(p)) {
                        missing.add(p);
                    }
                }
                // When nothing on the device answers the permission request intent, this stub
                // emits the current states at once. The library would still call
                // requestPermissions and wait for the result.
                if (missing.isEmpty() || !canAsk()) {
                    emit(emitter, permissions, new String[0], new int[0]);
                    return;
                }
                // Each subscription sends its own request here. The library shares one pending
                // request per permission name among subscribers that ask at the same time.
                fragment().request(missing.toArray(new String[0]), new Answer() {
                    @Override
                    public void onAnswer(String[] asked, int[] results) {
                        emit(emitter, permissions, asked, results);
                    }
                });
            }
        });
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits each permission's answer: the request's result for those asked, the current state for
     * the others (and for all of them when the request was interrupted and answered nothing).
     */
    private void emit(ObservableEmitter<Permission> emitter, String[] permissions, String[] asked, int[] results) {
        for (String p : permissions) {
            boolean granted = isGranted(p);
            for (int i = 0; i < asked.length; i++) {
                if (asked[i].equals(p)) {
                    granted = i < results.length && results[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            emitter.onNext(new Permission(p, granted,
                    !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, p)));
        }
        emitter.onComplete();
    }

    private boolean canAsk() {
        return !activity.getPackageManager()
                .queryIntentActivities(new Intent(ACTION_REQUEST_PERMISSIONS), 0).isEmpty();
    }

    private RxPermissionsFragment fragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    interface Answer {
        void onAnswer(String[] asked, int[] results);
    }

    /** Headless fragment that owns the permission requests and receives their results. */
    public static class RxPermissionsFragment extends Fragment {
        private final SparseArray<Answer> pending = new SparseArray<>();
        private int nextCode = 1;

        public RxPermissionsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        void request(String[] permissions, Answer answer) {
            int code = nextCode;
            nextCode = nextCode % 0xff + 1;
            pending.put(code, answer);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Answer answer = pending.get(requestCode);
            if (answer != null) {
                pending.remove(requestCode);
                answer.onAnswer(permissions, grantResults);
            }
        }
    }
}
