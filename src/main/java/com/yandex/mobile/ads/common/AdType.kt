package com.yandex.mobile.ads.common

/**
 * The enumeration of ad types.
 */
public enum class AdType {

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    BANNER,

    INTERSTITIAL,

    REWARDED,

    NATIVE,

    APP_OPEN_AD,

    RETAIL_MEDIA
}
