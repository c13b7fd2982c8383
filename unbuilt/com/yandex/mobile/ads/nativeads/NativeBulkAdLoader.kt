package com.yandex.mobile.ads.nativeads

import android.content.Context

import com.yandex.mobile.ads.common.AdRequest

import kotlinx.coroutines.suspendCancellableCoroutine

import yads.AdLoadError
import yads.AdRequestErrorMapper
import yads.CoreAdFormat
import yads.CoreFailure
import yads.CoreNativeAd
import yads.CoreNativeAdLoader
import yads.CoreResult
import yads.CoreSuccess
import yads.NativeAdLoadCancellationHandler
import yads.NativeAdLoadContinuationListener
import yads.NativeAdLoadRequest
import yads.NativeAdLoadResultConverter
import yads.NativeAdLoadType
import yads.NativeAdLoaderDependencies
import yads.NativeBulkAdLoadListenerAdapter
import yads.SdkComponentHolder

/**
 * Use this loader in order to load multiple native ads.
 *
 * @param context The context in which the ads will be loaded.
 */
public class NativeBulkAdLoader(context: Context) {

    // The shared SDK component holder is created on first use.
    private val coreNativeAdLoader: CoreNativeAdLoader = CoreNativeAdLoader(
        context,
        (SdkComponentHolder.instance ?: synchronized(SdkComponentHolder.lock) {
            // This is checked again under the lock, so concurrent loader construction shares one
            // holder.
            SdkComponentHolder.instance
                ?: SdkComponentHolder(context).also { SdkComponentHolder.instance = it }
        }).component(),
        CoreAdFormat.NATIVE
    )

    private val nativeAdRequestConfigurationConverter = NativeAdRequestConfigurationConverter()

    private val adLoadResultConverter = NativeAdLoadResultConverter()

    /**
     * If you no longer need certain ads, you should cancel ads loading.
     */
    public fun cancelLoading() {
        coreNativeAdLoader.cancelLoading()
    }

    /**
     * Use this method to load multiple ads.
     *
     * @param adRequest Configuration for loading ads. For more information, refer to the [AdRequest].
     * @param adsCount The number of native ads to load.
     * @param listener A listener for receiving callbacks after the ad is loaded.
     */
    public fun loadAds(adRequest: AdRequest, adsCount: Int, listener: NativeBulkAdLoadListener) {
        // The overloads without options pass a new default NativeAdOptions on each call.
        loadAds(adRequest, adsCount, options = NativeAdOptions(), listener)
    }

    /**
     * Use this method to load multiple ads.
     *
     * @param adRequest The configuration for loading ads. For more information, refer to the [AdRequest].
     * @param adsCount The number of native ads to load.
     *
     * @return [NativeBulkAdLoadResult].
     */
    public suspend fun loadAds(adRequest: AdRequest, adsCount: Int): NativeBulkAdLoadResult {
        return loadAds(adRequest, adsCount, options = NativeAdOptions())
    }

    /**
     * Use this method to load multiple ads.
     *
     * @param adRequest Configuration for loading ads. For more information, refer to the [AdRequest].
     * @param adsCount The number of native ads to load.
     * @param options The options for loading an ad.
     * @param listener A listener for receiving callbacks after the ad is loaded.
     *
     * @see NativeAdOptions
     */
    public fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        options: NativeAdOptions,
        listener: NativeBulkAdLoadListener,
    ) {
        val configuration = nativeAdRequestConfigurationConverter.convert(adRequest, options)
        // The listener is wrapped in an adapter before it reaches the core loader.
        coreNativeAdLoader.loadAds(adRequest.adUnitId, configuration, adsCount, NativeBulkAdLoadListenerAdapter(listener))
    }

    /**
     * Use this method to load multiple ads.
     *
     * @param adRequest The configuration for loading ads. For more information, refer to the [AdRequest].
     * @param adsCount The number of native ads to load.
     * @param options The options for loading an ad.
     *
     * @return [NativeBulkAdLoadResult].
     *
     * @see NativeAdOptions
     */
    public suspend fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        options: NativeAdOptions,
    ): NativeBulkAdLoadResult {
        val configuration = nativeAdRequestConfigurationConverter.convert(adRequest, options)
        val adUnitId = adRequest.adUnitId
        // Built from the core loader's own component and context, so suspend and callback loads
        // share the same dependencies.
        val loaderDependencies = NativeAdLoaderDependencies(coreNativeAdLoader.component, coreNativeAdLoader.context)
        val loadingManager = coreNativeAdLoader.loadingManager
        // Suspends until the result notifier resumes the continuation through loadListener.
        val result: CoreResult<List<CoreNativeAd>, AdLoadError> = suspendCancellableCoroutine { continuation ->
            val loader = loadingManager.createLoader(
                NativeAdLoadRequest(adUnitId, configuration, NativeAdLoadType.BULK, loaderDependencies, adsCount)
            )
            val loadListener = NativeAdLoadContinuationListener(continuation)
            val resultNotifier = loader.controller.resultNotifier
            // The listener is attached and notified before load() starts, so a result produced
            // during loading has a listener to reach.
            resultNotifier.listener = loadListener
            resultNotifier.notifyListener()
            loader.load()
            // If the coroutine is cancelled, the loader and its loading manager are handed to the
            // cancellation handler.
            continuation.invokeOnCancellation(NativeAdLoadCancellationHandler(loadingManager, loader))
        }

        return when (result) {
            is CoreSuccess -> {
                // Each core ad is wrapped in LoadedNativeAd, keeping list order. An empty list
                // gives a Success with no ads.
                NativeBulkAdLoadResult.Success(
                    result.value.map { coreNativeAd ->
                        LoadedNativeAd(coreNativeAd)
                    },
                )
            }

            is CoreFailure -> {
                // Core load errors are mapped to the public AdRequestError.
                NativeBulkAdLoadResult.Failure(
                    AdRequestErrorMapper.toAdRequestError(result.value),
                )
            }
        }
    }
}
