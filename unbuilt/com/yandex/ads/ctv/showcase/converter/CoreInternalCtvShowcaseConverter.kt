/*
 * Translates internal binding results, click results, ad info and click failure reasons into the
 * public CTV types, and builds the wrapper for internal ads. Binding and click results are matched
 * over their internal variants. Impression data and response size go through the injected
 * CtvShowcaseTypesConverter. The wrapper created by wrapAd keeps a reference to this converter and
 * calls back into it for every value it returns.
 */
package com.yandex.ads.ctv.showcase.converter

import com.yandex.ads.ctv.banner.CoreCtvAdBindingFailure
import com.yandex.ads.ctv.banner.CoreCtvAdBindingResult
import com.yandex.ads.ctv.banner.CoreCtvAdClickFailureReason
import com.yandex.ads.ctv.banner.CoreCtvAdClickResult
import com.yandex.ads.ctv.banner.CoreCtvImpressionData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAd
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdInfo

import kotlin.NoWhenBranchMatchedException

import yads.a63
import yads.n63
import yads.p63
import yads.s53
import yads.u53
import yads.v53
import yads.w53
import yads.x5
import yads.x53
import yads.y53
import yads.z53

/**
 * Converter between internal (yads) and public (Core CTV) types.
 */
class CoreInternalCtvShowcaseConverter(
    private val typesConverter: CtvShowcaseTypesConverter = CtvShowcaseTypesConverter()
) {

    /**
     * A v53 becomes Success with no data, and a u53's error is carried into Failure through
     * toCoreBindingFailure.
     */
    fun toCoreBindingResult(
        result: w53
    ): CoreCtvAdBindingResult = when (result) {
        is v53 -> CoreCtvAdBindingResult.Success
        is u53 -> CoreCtvAdBindingResult.Failure(
            toCoreBindingFailure(result.a)
        )
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * A y53 keeps its b value next to the mapped reason; a z53 becomes a plain Success.
     */
    fun toCoreClickResult(result: a63): CoreCtvAdClickResult = when (result) {
        is z53 -> CoreCtvAdClickResult.Success
        is y53 -> CoreCtvAdClickResult.Failure(
            toCoreClickFailureReason(result.a),
            result.b
        )
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Null input returns null.
     */
    fun toCoreImpressionData(impressionData: x5?): CoreCtvImpressionData? =
        typesConverter.toCoreImpressionData(impressionData)

    fun toCoreAdInfo(info: p63): CoreCtvShowcaseAdInfo {
        return CoreCtvShowcaseAdInfo(
            info.a,
            typesConverter.toCoreResponseAdSize(info.b)
        )
    }

    /**
     * Each call creates a new wrapper sharing this converter; none is cached.
     */
    fun wrapAd(internalAd: n63): CoreCtvShowcaseAd {
        return CoreCtvShowcaseAdWrapper(internalAd, this)
    }

    private fun toCoreBindingFailure(error: s53) = CoreCtvAdBindingFailure(
        error.a,
        error.b,
    )


    /**
     * The when covers all five x53 values without else, so a new x53 value fails compilation until
     * it is mapped here.
     */
    private fun toCoreClickFailureReason(
        reason: x53
    ): CoreCtvAdClickFailureReason = when (reason) {
        x53.CLICK_HANDLING_FAILED -> CoreCtvAdClickFailureReason.CLICK_HANDLING_FAILED
        x53.URL_OPEN_FAILED -> CoreCtvAdClickFailureReason.URL_OPEN_FAILED
        x53.DEEPLINK_OPEN_FAILED -> CoreCtvAdClickFailureReason.DEEPLINK_OPEN_FAILED
        x53.EMPTY_CLICK_URL -> CoreCtvAdClickFailureReason.EMPTY_CLICK_URL
        x53.NO_CLICK_HANDLER -> CoreCtvAdClickFailureReason.NO_CLICK_HANDLER
    }
}
