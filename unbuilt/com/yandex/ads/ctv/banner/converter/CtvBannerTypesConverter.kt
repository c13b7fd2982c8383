/*
 * Converts between public request and size types and internal ones, copying each field directly.
 * Requests and requested sizes go into internal forms, while impression data, load errors and
 * response sizes come out as core types. Each enum is mapped by an explicit when, so the two
 * size-type enums can differ in order without breaking the mapping.
 */
package com.yandex.ads.ctv.banner.converter

import com.yandex.ads.ctv.banner.CoreCtvAdLoadError
import com.yandex.ads.ctv.banner.CoreCtvBannerAdRequestData
import com.yandex.ads.ctv.banner.CoreCtvBannerAdSize
import com.yandex.ads.ctv.banner.CoreCtvBannerResponseAdSize
import com.yandex.ads.ctv.banner.CoreCtvImpressionData

import yads.ee0
import yads.fe0
import yads.ge0
import yads.le0
import yads.me0
import yads.sr4
import yads.w4
import yads.x5

class CtvBannerTypesConverter(
    private val requestedAdThemeFactory: sr4 = sr4(),
) {
    /**
     * The arguments are positional, so their order must match the ee0 constructor, and a null
     * preferredTheme stays null rather than getting a default theme.
     */
    fun toInternalRequest(request: CoreCtvBannerAdRequestData): ee0 {
        return ee0(
            request.adUnitId,
            request.contextQuery,
            request.contextTags,
            request.age,
            request.gender,
            request.location,
            request.parameters,
            request.biddingData,
            request.preferredTheme?.let { adTheme ->
                sr4.a(adTheme)
            },
        )
    }

    /**
     * Width and height pass through unchanged, and only the size type is translated.
     */
    fun toInternalSize(size: CoreCtvBannerAdSize): ge0 {
        return ge0(
            size.width,
            size.height,
            size.sizeType.toInternal(),
        )
    }

    /**
     * Only data.c is carried over, and a null input gives null.
     */
    fun toCoreImpressionData(impressionData: x5?): CoreCtvImpressionData? {
        return impressionData?.let { data ->
            CoreCtvImpressionData(
                attachedData = data.c,
            )
        }
    }

    /**
     * All four error fields are copied one-to-one, including the cause.
     */
    fun toCoreLoadError(adRequestError: w4): CoreCtvAdLoadError {
        return CoreCtvAdLoadError(
            type = adRequestError.a,
            code = adRequestError.b,
            description = adRequestError.c,
            cause = adRequestError.d,
        )
    }

    /**
     * This mirrors toInternalSize in the other direction, using the le0 enum from the response.
     */
    fun toCoreResponseAdSize(
        responseAdSize: me0,
    ): CoreCtvBannerResponseAdSize {
        return CoreCtvBannerResponseAdSize(
            width = responseAdSize.a,
            height = responseAdSize.b,
            sizeType = responseAdSize.c.toCore(),
        )
    }

    // region INTERNAL

    private fun CoreCtvBannerAdSize.SizeType.toInternal(): fe0 {
        return when (this) {
            CoreCtvBannerAdSize.SizeType.FIXED -> fe0.FIXED
            CoreCtvBannerAdSize.SizeType.FLEXIBLE -> fe0.FLEXIBLE
        }
    }

    private fun le0.toCore(): CoreCtvBannerResponseAdSize.SizeType {
        return when (this) {
            le0.FIXED -> CoreCtvBannerResponseAdSize.SizeType.FIXED
            le0.FLEXIBLE -> CoreCtvBannerResponseAdSize.SizeType.FLEXIBLE
        }
    }

    // endregion
}
