/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.common;

public final class AdRequestError {
    private final String description;

    public AdRequestError(String description) { this.description = description; }

    public String getDescription() { return description; }

    @Override public String toString() { return description; }
}
