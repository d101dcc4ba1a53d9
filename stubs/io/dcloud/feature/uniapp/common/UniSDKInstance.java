// Stand-in for the uni-app host class: the page instance that a module runs in.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) { mContext = context; }

    public Context getContext() { return mContext; }
}
