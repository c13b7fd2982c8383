/*
 * Translates internal binding results, ad info, impression data and click results into the public
 * core types, and wraps internal ads for public use. Size and impression mapping is handed to the
 * injected CtvBannerTypesConverter. wrapAd passes this converter into each wrapper, so every later
 * call on a wrapped ad is translated by the same instance. Each when expression has no else
 * branch, so a new internal subtype or enum constant breaks compilation until it is mapped.
 */
package com.yandex.ads.ctv.banner.converter

import com.yandex.ads.ctv.banner.CoreCtvAdBindingFailure
import com.yandex.ads.ctv.banner.CoreCtvAdBindingResult
import com.yandex.ads.ctv.banner.CoreCtvAdClickFailureReason
import com.yandex.ads.ctv.banner.CoreCtvAdClickResult
import com.yandex.ads.ctv.banner.CoreCtvBannerAd
import com.yandex.ads.ctv.banner.CoreCtvBannerAdInfo
import com.yandex.ads.ctv.banner.CoreCtvImpressionData

import yads.a63
import yads.c63
import yads.e63
import yads.s53
import yads.u53
import yads.v53
import yads.w53
import yads.x5
import yads.x53
import yads.y53
import yads.z53

class CoreInternalCtvConverter(
    private val typesConverter: CtvBannerTypesConverter = CtvBannerTypesConverter(),
) {

    fun toCoreAdInfo(adResponseAdInfo: e63): CoreCtvBannerAdInfo {
        return CoreCtvBannerAdInfo(
            networkName = adResponseAdInfo.a,
            responseAdSize = typesConverter.toCoreResponseAdSize(adResponseAdInfo.b),
        )
    }

    /**
     * A v53 becomes Success with no payload, and a u53 carries its failure details into a Failure.
     */
    fun toCoreBindingResult(bindingResult: w53): CoreCtvAdBindingResult {
        return when (bindingResult) {
            is v53 -> CoreCtvAdBindingResult.Success
            is u53 -> {
                val coreBindingFailure = toCoreBindingFailure(bindingResult.a)

                CoreCtvAdBindingResult.Failure(coreBindingFailure)
            }
        }
    }

    /**
     * A null input gives a null result, so an impression without data still reaches the public
     * listener.
     */
    fun toCoreImpressionData(impressionData: x5?): CoreCtvImpressionData? {
        return typesConverter.toCoreImpressionData(impressionData)
    }

    fun toCoreClickResult(clickResult: a63): CoreCtvAdClickResult {
        return when (clickResult) {
            is z53 -> CoreCtvAdClickResult.Success
            is y53 -> {
                // The failure reason is mapped by name and the throwable in clickResult.b is
                // passed on unchanged.
                val coreFailureReason = toCoreClickFailureReason(clickResult.a)

                CoreCtvAdClickResult.Failure(
                    reason = coreFailureReason,
                    throwable = clickResult.b,
                )
            }
        }
    }

    /**
     * Each call builds a new wrapper, so two wrappers of the same internal ad share that ad's
     * state and bindings.
     */
    fun wrapAd(internalAd: c63): CoreCtvBannerAd {
        return CoreCtvBannerAdWrapper(internalAd, this)
    }

    // region INTERNAL

    private fun toCoreBindingFailure(bindingFailure: s53): CoreCtvAdBindingFailure {
        // The type and message are copied as they are, without translation.
        return CoreCtvAdBindingFailure(
            type = bindingFailure.a,
            message = bindingFailure.b,
        )
    }

    private fun toCoreClickFailureReason(failureReason: x53): CoreCtvAdClickFailureReason {
        // Constants are matched by name rather than by ordinal, so reordering either enum does not
        // change the mapping.
        return when (failureReason) {
            x53.CLICK_HANDLING_FAILED -> CoreCtvAdClickFailureReason.CLICK_HANDLING_FAILED
            x53.URL_OPEN_FAILED -> CoreCtvAdClickFailureReason.URL_OPEN_FAILED
            x53.DEEPLINK_OPEN_FAILED -> CoreCtvAdClickFailureReason.DEEPLINK_OPEN_FAILED
            x53.EMPTY_CLICK_URL -> CoreCtvAdClickFailureReason.EMPTY_CLICK_URL
            x53.NO_CLICK_HANDLER -> CoreCtvAdClickFailureReason.NO_CLICK_HANDLER
        }
    }

    // endregion
}
