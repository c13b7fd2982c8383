/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private final String unit;

    private AdRequest(String unit) { this.unit = unit; }

    public String getAdUnitId() { return unit; }

    public static final class Builder {
        private final String unit;

        public Builder(String unit) { this.unit = unit; }

        public AdRequest build() { return new AdRequest(unit); }
    }
}
