/*
 * Writes the SDK-wide mute flag and volume level into shared volume settings, holding that
 * object's lock during each write.
 */
package com.yandex.mobile.ads.common

import yads.SdkServices

public object AdVolumeController {
    public fun setMuted(muted: Boolean) {
        val vm = SdkServices.instance.volumeSettings()
        synchronized(vm.lock) {
            vm.isMuted = muted
        }
    }

    public fun setVolume(volume: Float) {
        val volumeManager = SdkServices.instance.volumeSettings()

        // Volume is between 0.0 and 1.0
        if (!volume.isNaN()) {
            synchronized(volumeManager.lock) {
                // A NaN volume is ignored; other values are clamped, so 1.5 becomes 1.0 and -0.2
                // becomes 0.0.
                volumeManager.volume = volume.coerceIn(0f, 1f)
            }
        }
    }
}
