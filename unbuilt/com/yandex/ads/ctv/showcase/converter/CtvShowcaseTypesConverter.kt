/*
 * Converts shared CTV types in both directions. Load errors, impression data and response sizes go
 * from internal to public, and request data and requested sizes go from public to internal. Each
 * function copies fields positionally into the target constructor, and only enums, the optional
 * theme and nullable impression data need real translation.
 */
package com.yandex.ads.ctv.showcase.converter

import com.yandex.ads.ctv.banner.CoreCtvAdLoadError
import com.yandex.ads.ctv.banner.CoreCtvImpressionData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdRequestData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdSize
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseResponseAdSize

import yads.af0
import yads.gf0
import yads.hf0
import yads.sr4
import yads.w4
import yads.x5
import yads.ye0
import yads.ze0

/**
 * Converter between internal and public common CTV types.
 */
class CtvShowcaseTypesConverter(
    private val requestedAdThemeFactory: sr4 = sr4()
) {

    fun toCoreLoadError(error: w4): CoreCtvAdLoadError {
        return CoreCtvAdLoadError(
            error.a,
            error.b,
            error.c,
            error.d
        )
    }

    fun toCoreImpressionData(impressionData: x5?): CoreCtvImpressionData? {
        // Null gives null; otherwise only the c value is kept.
        return impressionData?.let { CoreCtvImpressionData(it.c) }
    }

    /**
     * Width and height are copied unchanged; the when has no else, so a new gf0 value fails
     * compilation until it is mapped.
     */
    fun toCoreResponseAdSize(responseAdSize: hf0): CoreCtvShowcaseResponseAdSize {
        return CoreCtvShowcaseResponseAdSize(
            responseAdSize.a,
            responseAdSize.b,
            when (responseAdSize.c) {
                gf0.FIXED -> CoreCtvShowcaseResponseAdSize.SizeType.FIXED
                gf0.FLEXIBLE -> CoreCtvShowcaseResponseAdSize.SizeType.FLEXIBLE
            }
        )
    }

    /**
     * A null preferredTheme stays null, and a set theme is converted through sr4.a.
     */
    fun toInternalRequest(request: CoreCtvShowcaseAdRequestData): ye0 {
        return ye0(
            request.adUnitId,
            request.contextQuery,
            request.contextTags,
            request.age,
            request.gender,
            request.location,
            request.parameters,
            request.biddingData,
            request.preferredTheme?.let { sr4.a(it) }
        )
    }

    /**
     * Mirrors toCoreResponseAdSize in the other direction, mapping FIXED to FIXED and FLEXIBLE to
     * FLEXIBLE.
     */
    fun toInternalSize(size: CoreCtvShowcaseAdSize): af0 {
        return af0(
            size.width,
            size.height,
            when (size.sizeType) {
                CoreCtvShowcaseAdSize.SizeType.FIXED -> ze0.FIXED
                CoreCtvShowcaseAdSize.SizeType.FLEXIBLE -> ze0.FLEXIBLE
            }
        )
    }
}
