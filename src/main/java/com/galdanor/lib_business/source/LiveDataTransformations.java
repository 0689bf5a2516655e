/*
 * Maps a source LiveData to whichever inner LiveData a function picks for each source value,
 * forwarding only the current inner LiveData's values to the result. The result is a
 * MediatorLiveData, so callers can add further sources to it.
 */
package com.galdanor.lib_business.source;

import android.arch.core.util.Function;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class LiveDataTransformations {

    /**
     * Returns a {@code LiveData} mapped from the input {@code source} {@code LiveData} by applying
     * {@code switchMapFunction} to each value set on {@code source}.
     */
    @MainThread
    public static <X, Y> MediatorLiveData<Y> switchMap(@NonNull final LiveData<X> source, @NonNull final Function<X, ? extends LiveData<Y>> switchMapFunction) {
        final MediatorLiveData<Y> result = new MediatorLiveData<>();
        result.addSource(source, new Observer<X>() {
            // The inner LiveData the result follows at the moment; it is shared across calls to
            // onChanged and starts null.
            LiveData<Y> currentSource;

            @Override
            public void onChanged(@Nullable X x) {
                final LiveData<Y> newLiveData = switchMapFunction.apply(x);
                // Returning early keeps the existing subscription, because removing and re-adding
                // the same LiveData would deliver its current value to the result again.
                if (currentSource == newLiveData) {
                    return;
                }
                // Removing the previous inner LiveData stops its later values from reaching the
                // result.
                if (currentSource != null) {
                    result.removeSource(currentSource);
                }
                currentSource = newLiveData;
                // A null from the function leaves the result following no inner LiveData, and it
                // keeps its last value.
                if (currentSource != null) {
                    result.addSource(currentSource, new Observer<Y>() {
                        @Override
                        public void onChanged(@Nullable Y y) {
                            result.setValue(y);
                        }
                    });
                }
            }
        });
        return result;
    }
}
