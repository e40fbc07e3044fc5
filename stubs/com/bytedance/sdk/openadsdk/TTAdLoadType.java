// Stand-in for Pangle's load type.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
