/*
 * Turns a normalized earthquake event and an optional user location into an evaluation. It gives
 * surface and hypocentral distance, estimated intensity, P and S wave arrival times, shaking
 * duration and an alert tier. resolve calls the geometry and estimate helpers and passes their
 * results to alertTier. It then drops events that are too old, too far ahead of now, or below the
 * thresholds for their tier. Everything is static and keeps no state, and without a location only
 * magnitude, age and shaking duration inform the result.
 */
package com.calriro.app;

/**
 * QuakeEngine — deprem uyarı seviyesi, şiddet kestirimi ve dalga varış hesapları.
 */
public final class QuakeEngine {
    private QuakeEngine() {}

    /**
     * Tiers are plain strings compared with equals. alertTier never returns hissedildi; only
     * resolve produces it, by relabelling a bilgi result.
     */
    public static final String TIER_BILGI = "bilgi";
    public static final String TIER_HAZIRLIK = "hazirlik";
    public static final String TIER_UYARI = "uyari";
    public static final String TIER_KRITIK = "kritik";
    public static final String TIER_HISSEDILDI = "hissedildi";

    /** P ve S dalgası hızları (km/sn). */
    public static final double P_WAVE_KMS = 6.5;
    /**
     * Dividing hypocentral km by these speeds gives arrival seconds: over 100 km, P arrives after
     * about 15.4 s and S after about 28.2 s.
     */
    public static final double S_WAVE_KMS = 3.55;

    /** Eski depremler için azami yaş (ms). */
    public static final long MAX_AGE_MS = 30L * 60 * 1000;

    /** "Hissedildi" için azami yaş (ms). */
    public static final long FELT_MAX_AGE_MS = 15L * 60 * 1000;

    /** Event normalize edilmiş halini tutar. */
    public static final class Event {
        public String id = "";
        public String quakeId = "";
        public double lat, lon;
        public double mag;
        /** Varsayılan 10 km. */
        public double depthKm = 10.0;
        public String place = "";
        /**
         * Origin time in epoch ms, the base for age, elapsed time and the arrival timestamp.
         */
        public long timeMs;
        /**
         * Test events always rate kritik and skip every age and threshold filter in resolve.
         */
        public boolean test;
    }

    /** Kullanıcı konumu — null bilinmiyor. */
    public static final class Loc {
        public final double lat, lon;
        public Loc(double lat, double lon) { this.lat = lat; this.lon = lon; }
    }

    /** Değerlendirme çıktısı. */
    public static final class Eval {
        public double surfaceKm;
        public double hypoKm = Double.NaN;      // konum yoksa NaN
        public double mmi = Double.NaN;          // konum yoksa NaN
        public String tier;
        public String kind;                       // big, nearby
        public double elapsedSec;
        /**
         * Goes negative once the S wave should already have passed.
         */
        public double remainingSec;
        public double sArrivalSec = Double.NaN; // konum yoksa NaN
        public double pArrivalSec;
        /** ms cinsinden S-dalgasının varış epoch zamanı. */
        public long arrivalAtMs;
        public int shakingSec;
    }

    /** Ayarlar — felt eşikleri. */
    public static final class Prefs {
        /**
         * Both values only decide whether a bilgi event becomes hissedildi.
         */
        public double nearRadiusKm = 250;
        public double feltMinMmi = 3.0;
    }

    /* ---------------- Geometri ---------------- */

    public static double haversineKm(double la1, double lo1, double la2, double lo2) {
        double dLa = (la2 - la1) * Math.PI / 180;
        double dLo = (lo2 - lo1) * Math.PI / 180;
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                 + Math.cos(la1 * Math.PI / 180) * Math.cos(la2 * Math.PI / 180)
                 * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        // 12742 km is twice a 6371 km mean Earth radius; all inputs are in degrees.
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** Pisagor üzerinden hiposanter mesafesi; derinlik yoksa 10 km. */
    public static double hypoDistanceKm(double surfaceKm, double depthKm) {
        // Zero or negative depth counts as 10 km, so 30 km surface distance at depth 0 gives
        // sqrt(900 + 100) ≈ 31.6 km.
        double d = depthKm <= 0 ? 10.0 : depthKm;
        return Math.sqrt(surfaceKm * surfaceKm + d * d);
    }

    /** Tahmini sarsıntı süresi (sn), 4–60 aralığında. */
    public static int estimateShakingSec(double mag) {
        double dur = 6 * Math.pow(10, 0.35 * (mag - 5));
        // Magnitude 5 gives 6 s and magnitude 7 about 30 s; magnitude 3 is raised to the 4 s floor
        // and magnitude 8 is capped at 60 s.
        return (int) Math.round(Math.min(60, Math.max(4, dur)));
    }

    /**
     * Basit MMI kestirimi — büyüklük + derinlik + mesafeden.
     */
    public static double estimateIntensityMMI(double mag, double depthKm, double hypoKm) {
        // Distances under 5 km count as 5, which keeps the log term finite near the source.
        double rInt = Math.max(5, hypoKm);
        double mmi = 1.45 * mag - 2.73 * Math.log10(rInt) - 0.0027 * rInt + 1.79;
        double d = depthKm > 0 ? depthKm : 10;
        // Derinlik düzeltmesi: sığda artır, derinde azalt.
        if (d < 10) mmi += 0.15;
        else if (d > 35) mmi -= 0.2;
        // The value is rounded to one decimal and clamped to 1–9. For example, magnitude 6 at 100
        // km and 10 km depth gives 8.7 − 5.46 − 0.27 + 1.79 = 4.76, reported as 4.8.
        return Math.max(1, Math.min(9, Math.round(mmi * 10) / 10.0));
    }

    /* ---------------- Seviye sınıflandırma ---------------- */

    /** Eşiklere göre deterministik uyarı seviyesi seçimi. */
    public static String alertTier(double mag, Double mmi, Double hypoKm, boolean isTest) {
        // Rules run from most to least severe and the first match wins; an unknown intensity or
        // distance disables only the rules that need it.
        if (isTest) return TIER_KRITIK;
        boolean hasMmi = mmi != null && !mmi.isNaN();
        boolean hasHypo = hypoKm != null && !hypoKm.isNaN();
        double h = hasHypo ? hypoKm : 0;
        // 1) Kritik
        if (hasMmi && mmi >= 5.5) return TIER_KRITIK;
        if (mag >= 7.0) return TIER_KRITIK;
        if (mag >= 6.5 && (!hasHypo || h <= 500)) return TIER_KRITIK;
        // 2) Uyarı
        if (hasMmi && mmi >= 4.5) return TIER_UYARI;
        if (mag >= 6.5 && hasHypo && h <= 800) return TIER_UYARI;
        // Without a distance, magnitude 6.0–6.4 still yields uyari; with a distance it must be 300
        // km or less.
        if (mag >= 6.0 && (!hasHypo || h <= 300)) return TIER_UYARI;
        if (mag >= 5.5 && hasHypo && h <= 100) return TIER_UYARI;
        // 3) Hazırlık
        if (hasMmi && mmi >= 3.5) return TIER_HAZIRLIK;
        if (mag >= 5.0 && hasHypo && h <= 100) return TIER_HAZIRLIK;
        if (hasHypo && h <= 30 && mag >= 3.5) return TIER_HAZIRLIK;
        // 4) Bilgi
        return TIER_BILGI;
    }

    /**
     * Bir event’i kullanıcı konumuna göre değerlendir; null dönüşse bildirilmez.
     * @param forced true ise bilgi dışı seviyelerde şiddet ve zaman süzgeçleri atlanır.
     */
    public static Eval resolve(Event ev, Loc loc,
                               long nowMs, Prefs prefs, boolean forced) {
        Eval e = new Eval();
        // Clamped so an origin time ahead of nowMs gives zero elapsed time, not a negative value.
        e.elapsedSec = Math.max(0, (nowMs - ev.timeMs) / 1000.0);

        if (loc != null) {
            e.surfaceKm = haversineKm(loc.lat, loc.lon, ev.lat, ev.lon);
            e.hypoKm = hypoDistanceKm(e.surfaceKm, ev.depthKm);
            e.mmi = estimateIntensityMMI(ev.mag, ev.depthKm, e.hypoKm);
            e.sArrivalSec = e.hypoKm / S_WAVE_KMS;
            e.pArrivalSec = e.hypoKm / P_WAVE_KMS;
            e.remainingSec = e.sArrivalSec - e.elapsedSec;
            // A 100 km path puts arrival about 28,169 ms after origin.
            e.arrivalAtMs = ev.timeMs + (long) (e.sArrivalSec * 1000);
        }
        e.shakingSec = estimateShakingSec(ev.mag);

        // Önerilen seviye + hangi tip alarm çalacak?
        boolean hasMmi = loc != null;
        String tier = alertTier(ev.mag,
                hasMmi ? e.mmi : null,
                hasMmi ? e.hypoKm : null,
                ev.test);
        // Bilgi seviyesi yalnızca yakın, hissedilir ve güncelse "Hissedildi" olarak bildirilir.
        if (!ev.test) {
            long age = nowMs - ev.timeMs;
            // Non-test events older than 30 min or more than 5 min ahead of nowMs are dropped
            // whatever their tier, even when forced.
            if (age > MAX_AGE_MS || age < -5 * 60 * 1000L) return null;
            if (TIER_BILGI.equals(tier)) {
                // The negated comparisons also reject a NaN intensity, since any comparison with
                // NaN is false.
                if (!hasMmi || !(e.mmi >= prefs.feltMinMmi) || !(e.surfaceKm <= prefs.nearRadiusKm)
                        || age > FELT_MAX_AGE_MS) return null;
                tier = TIER_HISSEDILDI;
            } else if (!forced) {
                // Without a location mmi is NaN, so only magnitude 4.5 or above qualifies.
                boolean shouldAlert = (e.mmi >= 3.0) || !(ev.mag < 4.5);
                if (!shouldAlert) return null;
                // S-dalgası varışından 1 dk'dan fazla geçtiyse (MMI 5 altı) bildirme
                if (e.remainingSec < -60 && !(e.mmi >= 5.0)) return null;
            }
        }
        e.tier = tier;
        // uyari and kritik are labelled big and the other tiers nearby.
        e.kind = TIER_HAZIRLIK.equals(tier) || TIER_HISSEDILDI.equals(tier) || TIER_BILGI.equals(tier)
                ? "nearby" : "big";
        return e;
    }
}
