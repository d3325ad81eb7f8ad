// Stand-in for uni-app's runtime (io.dcloud.feature.uniapp), which no registry serves: the page
// instance a module runs in. The host delivers global events to the page's listeners; it must
// accept them from any thread.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public abstract class AbsSDKInstance {
    private final Context mContext;

    protected AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
