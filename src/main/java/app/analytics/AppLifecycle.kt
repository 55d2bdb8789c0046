/*
 * Activity creation resets the foreground signal and later starts emit into it; every other
 * lifecycle callback does nothing.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData

/**
 * Registered by GlobalApplication. state gets a value when the observing activity starts again,
 * i.e. the app comes back to the foreground. Each new activity gets a new state, so its first
 * observe (before its WebView exists) finds no value and keeps the launch notification.
 */
object AppLifecycle : Application.ActivityLifecycleCallbacks {
    /**
     * Only this object replaces the LiveData, so an observer must read state after its activity's
     * onActivityCreated to get the live instance.
     */
    var state = MutableLiveData<Unit>()
        private set

    /**
     * Swapping in a new instance rather than clearing the value detaches every earlier observer,
     * which stays on the old LiveData.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        state = MutableLiveData()
    }

    // On the first start nothing observes yet.
    override fun onActivityStarted(activity: Activity) {
        if (state.hasObservers()) state.value = Unit
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
