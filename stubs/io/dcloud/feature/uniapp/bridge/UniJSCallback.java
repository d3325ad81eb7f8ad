// Stand-in for uni-app's runtime (io.dcloud.feature.uniapp), which no registry serves: hands a
// result back to the JavaScript caller.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Unlike uni-app's interface, this stub has no invokeAndKeepAlive, which keeps a callback
     * usable for more than one result.
     */
    void invoke(Object data);
}
