// Stand-in for uni-app's runtime (io.dcloud.feature.uniapp), which no registry serves: only the
// members this plug-in uses. The runtime creates the module and sets its instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
