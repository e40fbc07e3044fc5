// Stand-in for Pangle's ad request: the code id, download type and express view size.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public String codeId;
    public int downloadType;
    public float width;
    public float height;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        /**
         * The load type is ignored here, as is the ad count below; Pangle's AdSlot keeps both.
         */
        public Builder setAdLoadType(TTAdLoadType type) {
            return this;
        }

        public Builder setDownloadType(int type) {
            slot.downloadType = type;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.width = width;
            slot.height = height;
            return this;
        }

        public Builder setAdCount(int count) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
