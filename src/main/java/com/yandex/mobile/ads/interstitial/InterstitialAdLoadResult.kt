package com.yandex.mobile.ads.interstitial

import com.yandex.mobile.ads.common.AdRequestError

/**
 * Interstitial ad load result.
 */
public sealed interface InterstitialAdLoadResult {

    /**
     * There was an error during ad load
     * @param error Error with occurred issue whilst loading an ad.
     */
    public class Failure(public val error: AdRequestError) : InterstitialAdLoadResult {

        /**
         * Two Failures are equal when their errors are equal. The javaClass check rejects null and
         * any other type.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Failure
            return error == other.error
        }

        /**
         * Built from error alone, matching equals.
         */
        override fun hashCode(): Int = error.hashCode()

        override fun toString(): String = "Failure(error=$error)"
    }

    /**
     * Ad was loaded successfully
     * @param ad Loaded interstitial ad.
     */
    public class Success(public val ad: InterstitialAd) : InterstitialAdLoadResult {

        /**
         * Same rule as Failure: equal when the wrapped ads are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Success
            return ad == other.ad
        }

        override fun hashCode(): Int = ad.hashCode()

        override fun toString(): String = "Success(ad=$ad)"
    }
}
