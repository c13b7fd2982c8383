/*
 * Adapts an internal ad object to the public CoreCtvBannerAd interface, casting it to d63 on every
 * call and leaving type translation to CoreInternalCtvConverter. In bind, the ad first looks up
 * which ad is recorded for the container and detaches any other one. It then records itself for
 * that container, drops its own earlier view, and empties the container. Only after that does it
 * ask its c component to build a view and convert the outcome. The d63 field e holds the view
 * currently shown, and releaseView clears it. Listener calls wrap the public listener so that
 * internal click and impression callbacks reach it as core types.
 */
package com.yandex.ads.ctv.banner.converter

import android.view.ViewGroup

import com.yandex.ads.ctv.banner.CoreCtvAdBindingResult
import com.yandex.ads.ctv.banner.CoreCtvBannerAd
import com.yandex.ads.ctv.banner.CoreCtvBannerAdContainer
import com.yandex.ads.ctv.banner.CoreCtvBannerAdEventListener
import com.yandex.ads.ctv.banner.CoreCtvBannerAdInfo

import yads.a63
import yads.b63
import yads.c63
import yads.d63
import yads.he0
import yads.u53
import yads.v53
import yads.x5

internal class CoreCtvBannerAdWrapper(
    private val internalAd: c63,
    private val converter: CoreInternalCtvConverter,
) : CoreCtvBannerAd {

    override fun bind(adContainer: CoreCtvBannerAdContainer): CoreCtvAdBindingResult {
        // The cast throws ClassCastException if the wrapped object is not a d63, and the same cast
        // is repeated in getAdInfo and setAdEventListener.
        val internalCoreAd = internalAd as d63
        val viewGroup = adContainer.viewGroup
        val registry = internalCoreAd.b.a

        // Only this lookup runs under the lock on he0.b, and it yields null when no ad has been
        // recorded for the container.
        val previousAd = synchronized(he0.b) {
            registry.a[viewGroup] as d63?
        }

        // Another ad is already bound to this container: detach it first
        if (previousAd != null && previousAd != internalCoreAd) {
            releaseView(previousAd)
            previousAd.b.a.a(previousAd)
        }

        // This one-argument call is the same one used to detach previousAd and to roll back a
        // failed bind, and it comes before the ad is paired with viewGroup.
        registry.a(internalCoreAd)
        registry.a(viewGroup, internalCoreAd)
        // Rebinding the same ad drops the view from its earlier bind, so the container is emptied
        // and a fresh view is built instead of reusing a stale one.
        releaseView(internalCoreAd)
        viewGroup.removeAllViews()

        // The output's a is the success or failure result and its b is the produced view.
        val bindingOutput = internalCoreAd.c.a(viewGroup, internalCoreAd.a)
        val bindingResult = when (val result = bindingOutput.a) {
            is v53 -> {
                // Storing the view in e lets a later bind or releaseView detach it.
                internalCoreAd.e = bindingOutput.b
                v53
            }
            is u53 -> {
                // Binding failed: roll back the registration and clear the container
                internalCoreAd.b.a.a(internalCoreAd)
                // The produced view is handed back to c.a, the same call releaseView makes before
                // dropping a view.
                internalCoreAd.c.a(bindingOutput.b)
                viewGroup.removeAllViews()
                result
            }
        }

        return converter.toCoreBindingResult(bindingResult)
    }

    override fun getAdInfo(): CoreCtvBannerAdInfo {
        return converter.toCoreAdInfo((internalAd as d63).f)
    }

    override fun setAdEventListener(listener: CoreCtvBannerAdEventListener?) {
        val internalCoreAd = internalAd as d63

        // Passing null clears the internal listener, so later internal events reach no public
        // listener.
        if (listener == null) {
            internalCoreAd.d = null
            return
        }

        internalCoreAd.d = object : b63 {
            override fun onAdClicked(clickResult: a63) {
                val coreClickResult = converter.toCoreClickResult(clickResult)

                listener.onAdClicked(coreClickResult)
            }

            override fun onImpression(impressionData: x5?) {
                val coreImpressionData = converter.toCoreImpressionData(impressionData)

                listener.onImpression(coreImpressionData)
            }
        }
    }

    // region INTERNAL

    // Releases the ad's current view and removes it from its parent
    private fun releaseView(ad: d63) {
        // The call receives e even when e is null, before the view is detached and the field is
        // reset.
        ad.c.a(ad.e)
        val adView = ad.e
        if (adView != null) {
            (adView.parent as? ViewGroup)?.removeView(adView)
        }
        ad.e = null
    }

    // endregion
}
