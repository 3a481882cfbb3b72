// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
package com.bytedance.sdk.openadsdk;

/**
 * setSupportDeepLink, setUserID and setOrientation drop their argument here, unlike Pangle's
 * builder, which sends them with the request; only the code id, the count (at least one) and the
 * size are kept.
 */
public class AdSlot {
    final String codeId;
    final int adCount;
    final int width;
    final int height;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        adCount = Math.max(1, builder.adCount);
        width = builder.width;
        height = builder.height;
    }

    public static class Builder {
        private String codeId;
        private int adCount = 1;
        private int width;
        private int height;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            this.width = (int) width;
            this.height = (int) height;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
