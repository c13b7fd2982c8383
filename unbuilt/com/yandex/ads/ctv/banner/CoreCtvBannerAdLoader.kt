package com.yandex.ads.ctv.banner

import android.content.Context

import com.yandex.ads.ctv.banner.converter.CoreInternalCtvConverter
import com.yandex.ads.ctv.banner.converter.CtvBannerTypesConverter

import yads.AdsCoreProvider
import yads.InternalCtvBannerAd
import yads.InternalCtvBannerLoader
import yads.InternalCtvLoadListener
import yads.InternalLoadError
import yads.InternalLoadFailure
import yads.InternalLoadSuccess

/**
 * Main entry point for loading CTV banner ads.
 * Thin public wrapper that delegates to InternalCtvBannerLoader.
 *
 * @param context Android context used to obtain the process-wide ads core.
 */
public class CoreCtvBannerAdLoader(context: Context) {
    private val internalLoader: InternalCtvBannerLoader
    private val converter: CoreInternalCtvConverter
    /**
     * typesConverter maps requests, sizes and errors, while converter wraps loaded ads.
     */
    private val typesConverter = CtvBannerTypesConverter()

    init {
        // Obtain the process-wide core (created lazily on first use) and build the loader from its runtime.
        val core = AdsCoreProvider.getOrCreate(context)
        // Every loader in the process shares the runtime of the one core.
        internalLoader = InternalCtvBannerLoader(core.runtime())
        converter = CoreInternalCtvConverter()
    }

    /** Cancels any in-flight load work owned by this loader. */
    public fun cancelLoading() {
        // Cancel any in-flight suspend loads, then drop their continuations.
        internalLoader.pendingContinuations.toList().forEach { continuation ->
            if (continuation.isActive) continuation.cancel()
        }
        // The loop above cancelled a copy, so the live collection is emptied only afterwards.
        internalLoader.pendingContinuations.clear()
        // Cancel remaining in-flight requests via the internal loader.
        internalLoader.pendingRequests.toList().forEach { request ->
            request.cancel()
        }
        // Requests are also cancelled from a copy before the collection is cleared.
        internalLoader.pendingRequests.clear()
    }

    /** Loads an ad using a callback-based listener. */
    public fun loadAd(
        adRequest: CoreCtvBannerAdRequestData,
        adSize: CoreCtvBannerAdSize,
        listener: CoreCtvBannerAdLoadListener,
    ) {
        // Public request and size are converted before the call, and the listener maps internal
        // results back to public types.
        internalLoader.load(
            request = typesConverter.toInternalRequest(adRequest),
            size = typesConverter.toInternalSize(adSize),
            listener = object : InternalCtvLoadListener {
                override fun onAdLoaded(ad: InternalCtvBannerAd) {
                    // A loaded ad reaches the caller only through the wrapper.
                    listener.onAdLoaded(converter.wrapAd(ad))
                }
                override fun onAdFailedToLoad(error: InternalLoadError) {
                    listener.onAdFailedToLoad(typesConverter.toCoreLoadError(error))
                }
            },
        )
    }

    /** Suspending variant of [loadAd]. */
    public suspend fun loadAd(
        adRequest: CoreCtvBannerAdRequestData,
        adSize: CoreCtvBannerAdSize,
    ): CoreCtvBannerAdLoadResult {
        val internalResult = internalLoader.loadInBackground(
            request = typesConverter.toInternalRequest(adRequest),
            size = typesConverter.toInternalSize(adSize),
        )
        // The when has no else branch, so success and failure are the only possible results.
        return when (internalResult) {
            is InternalLoadSuccess -> CoreCtvBannerAdLoadResult.Success(
                converter.wrapAd(internalResult.value),
            )
            is InternalLoadFailure -> CoreCtvBannerAdLoadResult.Failure(
                typesConverter.toCoreLoadError(internalResult.error),
            )
        }
    }
}
