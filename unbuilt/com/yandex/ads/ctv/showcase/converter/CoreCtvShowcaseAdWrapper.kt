/*
 * Adapts an internal showcase ad to the public CoreCtvShowcaseAd interface, and hands every
 * result, info object and listener callback to CoreInternalCtvShowcaseConverter for translation.
 * bindAd and bindPreview follow the same sequence. They look up under the bf0.c lock which ad the
 * container is recorded against, release that other ad, and clear this ad's earlier containers and
 * the new one. They then record the pairing and render, and on failure clear the views again
 * before converting the result. The wrapped n63 must be an o63, because every method casts it and
 * would otherwise throw ClassCastException.
 */
package com.yandex.ads.ctv.showcase.converter

import android.view.ViewGroup
import android.widget.FrameLayout

import com.yandex.ads.ctv.banner.CoreCtvAdBindingResult
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAd
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdContainer
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdEventListener
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdInfo
import com.yandex.ads.ctv.showcase.CoreCtvShowcasePreviewAdContainer

import kotlin.NoWhenBranchMatchedException

import yads.a63
import yads.b63
import yads.bf0
import yads.c20
import yads.is0
import yads.je0
import yads.n63
import yads.o63
import yads.t53
import yads.u53
import yads.uf1
import yads.v53
import yads.w63
import yads.we0
import yads.x5
import yads.x63

/**
 * Holds no binding state of its own; the registry is reached through the wrapped ad, so two
 * wrappers around the same ad share it.
 */
internal class CoreCtvShowcaseAdWrapper(
    private val internalAd: n63,
    private val converter: CoreInternalCtvShowcaseConverter
) : CoreCtvShowcaseAd {

    /**
     * Rebinding the same ad to the same container skips the release step, because previousAd is
     * then identical to ad.
     */
    override fun bindAd(container: CoreCtvShowcaseAdContainer): CoreCtvAdBindingResult {
        val ad = internalAd as o63
        val viewGroup = container.viewGroup
        val registry = ad.b.a
        // Release the container from an ad that was bound to it before
        val previousAd = synchronized(bf0.c) {
            registry.a.get(viewGroup) as o63?
        }
        if (previousAd != null && previousAd !== ad) {
            registry.a(previousAd)
        }
        // Clear every container this ad was bound to, plus the new one
        for (view in (registry.a(ad) + viewGroup).toSet()) {
            val group = view as? ViewGroup ?: continue
            (group.getChildAt(0) as? x63)?.a()
            group.removeAllViews()
        }
        registry.a(viewGroup, ad)
        // The render result carries the outcome in a and, when a view was created, that view in b.
        val rendered = ad.c.a(viewGroup, ad.a)
        val result = when (rendered.a) {
            is v53 -> v53.a
            is u53 -> {
                // Rendering failed: undo the binding
                for (view in ad.b.a.a(ad)) {
                    val group = view as? ViewGroup ?: continue
                    (group.getChildAt(0) as? x63)?.a()
                    group.removeAllViews()
                }
                // The created view, if any, is finished through a() before the new container is
                // emptied.
                rendered.b?.a()
                viewGroup.removeAllViews()
                // The u53 itself is returned, so its error reaches the public Failure.
                rendered.a
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return converter.toCoreBindingResult(result)
    }

    /**
     * Uses the registry's preview side and a w63 child in place of the main side and x63, and
     * renders here rather than through the renderer's own call.
     */
    override fun bindPreview(container: CoreCtvShowcasePreviewAdContainer): CoreCtvAdBindingResult {
        val ad = internalAd as o63
        val viewGroup = container.viewGroup
        val registry = ad.b.a
        // Release the container from an ad whose preview was bound to it before
        val previousAd = synchronized(bf0.c) {
            registry.b.get(viewGroup) as o63?
        }
        if (previousAd != null && previousAd !== ad) {
            registry.b(previousAd)
        }
        // Clear every preview container of this ad, plus the new one
        for (view in (registry.b(ad) + viewGroup).toSet()) {
            val group = view as? ViewGroup ?: continue
            (group.getChildAt(0) as? w63)?.removeAllViews()
            group.removeAllViews()
        }
        registry.b(viewGroup, ad)
        val renderer = ad.c
        val adData = ad.a
        // A null design produces a DIVKIT_RENDER_FAILED result with no view, so in the failure
        // branch rendered.b is null and only the containers are cleared.
        val design = uf1.a(adData.b.g(), is0.PREVIEW)
        val rendered = if (design == null) {
            we0(u53(t53.DIVKIT_RENDER_FAILED.a("Preview design not found")), null)
        } else {
            // A fresh w63 fills the container and is returned with the outcome, so the failure
            // branch can clear it.
            val previewView = w63(viewGroup.context)
            viewGroup.addView(
                previewView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            val designConfig = c20(design.g)
            val outcome = je0.a(
                renderer.a, previewView, adData.a, adData.c, design, adData.b, designConfig, renderer.c, null, 128
            )
            we0(outcome, previewView)
        }
        val result = when (rendered.a) {
            is v53 -> v53.a
            is u53 -> {
                // Rendering failed: undo the binding
                for (view in ad.b.a.b(ad)) {
                    val group = view as? ViewGroup ?: continue
                    (group.getChildAt(0) as? w63)?.removeAllViews()
                    group.removeAllViews()
                }
                rendered.b?.removeAllViews()
                viewGroup.removeAllViews()
                rendered.a
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return converter.toCoreBindingResult(result)
    }

    override fun getAdInfo(): CoreCtvShowcaseAdInfo {
        // Converts the wrapped ad's d on every call; nothing is cached.
        return converter.toCoreAdInfo((internalAd as o63).d)
    }

    /**
     * Null clears the listener, and each call replaces whatever was set before; callbacks are
     * converted first, so the public listener never sees internal types.
     */
    override fun setAdEventListener(listener: CoreCtvShowcaseAdEventListener?) {
        (internalAd as o63).c.b.a = listener?.let { coreListener ->
            object : b63 {
                override fun onAdClicked(result: a63) {
                    coreListener.onAdClicked(converter.toCoreClickResult(result))
                }

                override fun onImpression(impressionData: x5?) {
                    coreListener.onImpression(converter.toCoreImpressionData(impressionData))
                }
            }
        }
    }
}
