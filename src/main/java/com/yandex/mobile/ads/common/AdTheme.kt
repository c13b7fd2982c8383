package com.yandex.mobile.ads.common

/**
 * Color theme of an ad.
 *
 * @property value The string value of the theme.
 */
public enum class AdTheme(public val value: String) {
    /**
     * value holds the lowercase string form of the theme, e.g. "light".
     */
    LIGHT(value = "light"),
    DARK(value = "dark"),
}
