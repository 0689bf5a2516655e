/*
 * Wraps every observer so that it forwards a change only while a shared pending flag is set, and
 * sets that flag on each setValue; the first wrapper to clear the flag consumes the value.
 */
package com.galdanor.lib_common.base.lifecycle

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.support.annotation.MainThread
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A MutableLiveData for one-time events: each value set or posted is delivered once, to the first
 * active observer that gets it, and not again on re-subscription or configuration change.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // Set before super.setValue, because that call dispatches synchronously to the wrappers
        // that read the flag.
        pending.set(true)
        super.setValue(value)
    }
}
