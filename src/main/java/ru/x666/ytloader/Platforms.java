/*
 * Maps a link to one of a fixed set of platforms by host and draws a platform's gradient badge.
 * detect lowercases the link, requires an "http" prefix, takes the parsed host and tries each host
 * of each entry in ALL in order, matching exactly or as a parent domain. It falls back to OTHER.
 * byKey finds a platform by its key, including OTHER. icon sizes the glyph text in proportion to
 * the badge side.
 */
package ru.x666.ytloader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Каталог платформ и их цветных значков.
 */
public final class Platforms {

    public static final class Platform {
        public final String key;     // каноничный id
        public final String name;
        public final String glyph;   // подпись внутри значка
        public final int startColor;
        public final int endColor;
        /**
         * Domains compared against a link's host; package-private, so only this package reads
         * them.
         */
        final String[] hosts;

        Platform(String key, String name, String glyph, int startColor, int endColor, String... hosts) {
            this.key = key;
            this.name = name;
            this.glyph = glyph;
            this.startColor = startColor;
            this.endColor = endColor;
            this.hosts = hosts;
        }
    }

    /**
     * Order matters: detect returns the first entry whose host matches.
     */
    public static final Platform[] ALL = new Platform[]{
            new Platform("youtube", "YouTube", "▶", 0xFFFF2D2D, 0xFFE00000, "youtube.com", "youtu.be"),
            new Platform("instagram", "Instagram", "◎", 0xFFFEB33B, 0xFFD62976, "instagram.com", "instagr.am"),
            new Platform("tiktok", "TikTok", "♪", 0xFF25F4EE, 0xFFFE2C55, "tiktok.com"),
            new Platform("vk", "VK Видео", "VK", 0xFF2787F5, 0xFF0077FF, "vk.com", "vk.ru", "vkvideo.ru"),
            new Platform("rutube", "RUTUBE", "R", 0xFF1B2B4B, 0xFF0A1A35, "rutube.ru"),
            new Platform("dzen", "Дзен", "✳", 0xFF2B2B2B, 0xFF000000, "dzen.ru"),
            new Platform("ok", "Одноклассники", "OK", 0xFFFF9A1F, 0xFFEE8208, "ok.ru"),
            new Platform("x", "X / Twitter", "X", 0xFF2A2A2A, 0xFF000000, "x.com", "twitter.com"),
            new Platform("pinterest", "Pinterest", "P", 0xFFE60023, 0xFFBD081C, "pinterest.com", "pin.it"),
            new Platform("facebook", "Facebook", "f", 0xFF2D88FF, 0xFF1877F2, "facebook.com", "fb.watch"),
            new Platform("twitch", "Twitch", "◧", 0xFFA970FF, 0xFF9146FF, "twitch.tv"),
            new Platform("reddit", "Reddit", "◉", 0xFFFF5700, 0xFFFF4500, "reddit.com", "redd.it"),
    };

    /**
     * OTHER has no hosts and is not in ALL, so the loops never return it; detect gives it only as
     * the fallback, and byKey checks it separately.
     */
    public static final Platform OTHER = new Platform(
            "other", "Другой сайт", "\uD83D\uDD17", 0xFF3A4050, 0xFF2A2F3A);

    /** Определить платформу по ссылке; OTHER, если не распознали; null — ссылка не ссылка. */
    public static Platform detect(String url) {
        if (url == null) return null;
        String u = url.toLowerCase(Locale.ROOT);
        // Only strings starting with "http" count as links (covering http and https); anything
        // else returns null, not OTHER.
        if (!u.startsWith("http")) return null;
        // Only the host is matched, so a platform's domain in a path or query does not count.
        String host = Uri.parse(u).getHost();
        for (Platform p : ALL)
            for (String h : p.hosts)
                if (host != null && (host.equals(h) || host.endsWith("." + h))) return p;
        return OTHER;
    }

    /** Найти платформу по каноничному key. */
    public static Platform byKey(String key) {
        if (key == null) return null;
        for (Platform p : ALL) if (p.key.equals(key)) return p;
        // Keys that match neither ALL nor OTHER give null.
        return OTHER.key.equals(key) ? OTHER : null;
    }

    /**
     * Цветной значок платформы — закруглённый градиент с белой подписью.
     * sizePx — полная сторона значка в пикселях.
     */
    public static TextView icon(Context context, Platform platform, int sizePx) {
        TextView t = new TextView(context);
        t.setText(platform.glyph);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setIncludeFontPadding(false);
        // подгоняем кегль под значок: длинные подписи (VK, OK) — мельче
        float scaled = sizePx / context.getResources().getDisplayMetrics().scaledDensity;
        // OTHER's glyph is a single symbol stored as a surrogate pair, so its length is 2; it is
        // excluded by value so that only real multi-letter labels get the smaller factor.
        float k = platform.glyph.length() > 1 && !platform.glyph.equals("\uD83D\uDD17") ? 0.36f : 0.46f;
        t.setTextSize(scaled * k);
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{platform.startColor, platform.endColor});
        // Corner radius is 30% of the side, for example 28.8 px on a 96 px badge, so badges look
        // alike at any size.
        g.setCornerRadius(sizePx * 0.3f);
        t.setBackground(g);
        return t;
    }
}
