package com.yandex.mobile.ads.instream

import android.content.Context

import kotlinx.coroutines.withContext

import yads.AdsCoroutineContexts
import yads.CoreFailure
import yads.CoreSuccess
import yads.DefaultInstreamAd
import yads.InstreamAdLoadListenerAdapter
import yads.InstreamAdLoadResultConverter
import yads.InstreamAdLoaderComponent
import yads.InstreamAdLoadingController
import yads.InstreamAdRequestData
import yads.InternalAdType
import yads.SdkComponentHolder
import yads.TaskType

public class InstreamAdLoader(context: Context) {

    /**
     * Falls back to the passed context when applicationContext is null.
     */
    private val applicationContext = context.applicationContext ?: context

    // The shared SDK component holder is created on first use.
    private val adLoadingController: InstreamAdLoadingController = InstreamAdLoaderComponent(
        (SdkComponentHolder.instance ?: synchronized(SdkComponentHolder.lock) {
            // This is checked again under the lock, so threads racing here create only one shared
            // holder.
            SdkComponentHolder.instance
                ?: SdkComponentHolder(context).also { SdkComponentHolder.instance = it }
        }).component()
    ).adLoadingController()
    private val adLoadResultConverter = InstreamAdLoadResultConverter(applicationContext)

    /**
     * Cancels loading of an ad.
     */
    public fun cancelLoading() {
        // Each listener is cleared before its request is cancelled, so a response arriving
        // meanwhile finds no listener to call.
        for (loader in adLoadingController.loaders) {
            val responseHandler = loader.responseHandler
            responseHandler.listener = null
            responseHandler.callbackHandler.dispatch(null)
            loader.requestExecutor.cancel()
            loader.taskRegistry.unregister(TaskType.LOAD, loader)
        }
        // Cleared only after the loop, so the collection is not modified while being iterated.
        adLoadingController.loaders.clear()
    }

    /**
     * Load an instream ad.
     *
     * @param configuration The ad configuration to load. For more information, refer to the [InstreamAdRequest].
     * @param listener A listener for receiving callbacks after the ad is loaded.
     */
    public fun loadAd(configuration: InstreamAdRequest, listener: InstreamAdLoadListener) {
        val adRequest = InstreamAdRequestData(configuration, InternalAdType.INSTREAM_AD)
        val loadListener = InstreamAdLoadListenerAdapter(applicationContext, listener)
        adLoadingController.loadAd(adRequest, loadListener)
    }

    /**
     * Load an instream ad.
     *
     * @param configuration The ad configuration to load. For more information, refer to the [InstreamAdRequest].
     *
     * @return [InstreamAdLoadResult].
     */
    public suspend fun loadAd(
        configuration: InstreamAdRequest,
    ): InstreamAdLoadResult {
        val request = InstreamAdRequestData(configuration, InternalAdType.INSTREAM_AD)
        // The load runs on the SDK loading context while the caller's coroutine suspends until it
        // returns.
        val result = withContext(AdsCoroutineContexts.loadingContext()) {
            adLoadingController.load(request)
        }

        return when (result) {
            is CoreSuccess -> {
                InstreamAdLoadResult.Success(
                    DefaultInstreamAd(adLoadResultConverter.context, result.value),
                )
            }

            is CoreFailure -> {
                InstreamAdLoadResult.Failure(
                    InstreamAdRequestError(result.value),
                )
            }
        }
    }
}
