/*
 * Checks QuakeEngine's pure calculations against a fixed clock and a home point at 41.0, 29.0:
 * distances, intensity, wave arrival, shaking length, the tier table of alertTier and the filters
 * of resolve. Each event is built by ev with an age counted back from NOW. The tier helper reduces
 * a resolve result to its tier name, or to null when resolve drops the event, so most checks read
 * as one expected string or null. The forced flag is passed straight through to resolve.
 */
package com.calriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuakeEngineTest {
  /**
   * Fixed clock passed to resolve, so event ages are exact; a negative age in ev puts the event in
   * the future.
   */
  static final long NOW = 1_800_000_000_000L;
  /**
   * Same point as the location that HostTest configures, so distances here match the stream tests,
   * where 40.5, 29.3 shows as 62 km.
   */
  static final QuakeEngine.Loc HOME = new QuakeEngine.Loc(41.0, 29.0);

  static QuakeEngine.Event ev(double mag, double lat, double lon, double depth, long ageMs) {
    QuakeEngine.Event e = new QuakeEngine.Event();
    e.mag = mag;
    e.lat = lat;
    e.lon = lon;
    e.depthKm = depth;
    e.timeMs = NOW - ageMs;
    return e;
  }

  static String tier(QuakeEngine.Event e, QuakeEngine.Loc loc, QuakeEngine.Prefs p, boolean forced) {
    QuakeEngine.Eval r = QuakeEngine.resolve(e, loc, NOW, p, forced);
    return r == null ? null : r.tier;
  }

  @Test public void publicCallsComputeDistanceIntensityArrivalAndShaking() {
    // One degree of latitude along a meridian is about 111.2 km.
    assertEquals(111.2, QuakeEngine.haversineKm(40, 29, 41, 29), 0.1);
    // sqrt(1000) is sqrt(30² + 10²), so a zero depth is expected to count as 10 km; 30 and 40 give
    // the plain 3-4-5 hypotenuse of 50.
    assertEquals(Math.sqrt(1000), QuakeEngine.hypoDistanceKm(30, 0), 1e-9);
    assertEquals(50, QuakeEngine.hypoDistanceKm(30, 40), 1e-9);
    // At the same magnitude and distance, depths 5, 10 and 50 give 4.9, 4.8 and 4.6, so a deeper
    // source is expected to shake less.
    assertEquals(4.8, QuakeEngine.estimateIntensityMMI(6, 10, 100), 1e-9);
    assertEquals(4.9, QuakeEngine.estimateIntensityMMI(6, 5, 100), 1e-9);
    assertEquals(4.6, QuakeEngine.estimateIntensityMMI(6, 50, 100), 1e-9);
    // Distances of 5 km and 1 km must give the same intensity, so short distances are expected to
    // be floored.
    assertEquals(QuakeEngine.estimateIntensityMMI(5, 10, 5), QuakeEngine.estimateIntensityMMI(5, 10, 1), 1e-9);
    assertEquals(9, QuakeEngine.estimateIntensityMMI(9, 10, 5), 1e-9);
    // Shaking length is not linear in magnitude: M3 gives 4 s, M5 6 s, M7 30 s and M8 60 s.
    assertEquals(6, QuakeEngine.estimateShakingSec(5));
    assertEquals(30, QuakeEngine.estimateShakingSec(7));
    assertEquals(4, QuakeEngine.estimateShakingSec(3));
    assertEquals(60, QuakeEngine.estimateShakingSec(8));
    assertEquals(QuakeEngine.TIER_UYARI, QuakeEngine.alertTier(6.0, null, null, false));

    // The event is 10 s old, 8 km deep and 61.6 km from HOME along the hypocentre, so remainingSec
    // is the S travel time minus those 10 s and arrivalAtMs is the event time plus the S travel
    // time.
    QuakeEngine.Eval r = QuakeEngine.resolve(ev(6.1, 40.5, 29.3, 8, 10_000), HOME, NOW, new QuakeEngine.Prefs(), false);
    assertEquals(QuakeEngine.TIER_KRITIK, r.tier);
    assertEquals("big", r.kind);
    assertEquals(61.6, r.hypoKm, 0.05);
    assertEquals(r.hypoKm / QuakeEngine.S_WAVE_KMS, r.sArrivalSec, 1e-9);
    assertEquals(r.hypoKm / QuakeEngine.P_WAVE_KMS, r.pArrivalSec, 1e-9);
    assertEquals(r.sArrivalSec - 10, r.remainingSec, 1e-9);
    assertEquals(NOW - 10_000 + (long) (r.sArrivalSec * 1000), r.arrivalAtMs);
    assertEquals(15, r.shakingSec);
  }

  @Test public void alertTierFollowsItsThresholdsInOrder() {
    // Each row holds magnitude, second argument, distance, forced and the expected tier; the rows
    // pin boundaries: M6.5 is kritik with no distance or at 500 km, uyari at 800 km and bilgi at
    // 801 km, and NaN counts as absent for M6.0.
    Object[][] cases = {
        {1.0, null, null, true, "kritik"}, {4.0, 5.5, 50.0, false, "kritik"},
        {7.0, null, null, false, "kritik"}, {6.5, null, null, false, "kritik"},
        {6.5, null, 500.0, false, "kritik"}, {6.5, null, 800.0, false, "uyari"},
        {6.5, null, 801.0, false, "bilgi"}, {4.0, 4.5, 50.0, false, "uyari"},
        {6.0, Double.NaN, Double.NaN, false, "uyari"}, {6.0, null, 301.0, false, "bilgi"},
        {5.5, null, 100.0, false, "uyari"}, {5.5, null, null, false, "bilgi"},
        {4.0, 3.5, 200.0, false, "hazirlik"}, {5.0, null, 100.0, false, "hazirlik"},
        {3.5, null, 30.0, false, "hazirlik"}, {3.4, null, 30.0, false, "bilgi"},
        {4.9, 3.4, 101.0, false, "bilgi"},
    };
    for (Object[] c : cases)
      assertEquals(java.util.Arrays.toString(c), c[4],
          QuakeEngine.alertTier((Double) c[0], (Double) c[1], (Double) c[2], (Boolean) c[3]));
  }

  @Test public void resolveDropsOldFutureUnfeltAndLateEventsUnlessForcedOrTest() {
    QuakeEngine.Prefs p = new QuakeEngine.Prefs();
    // An age of 31 min is dropped even when forced; 6 min in the future is dropped, while 4 min
    // ahead is kept with elapsedSec clamped to 0.
    assertNull(tier(ev(6.1, 40.5, 29.3, 8, 31 * 60_000L), HOME, p, true));
    assertNull(tier(ev(6.1, 40.5, 29.3, 8, -6 * 60_000L), HOME, p, false));
    assertEquals("kritik", tier(ev(6.1, 40.5, 29.3, 8, -4 * 60_000L), HOME, p, false));
    assertEquals(0, QuakeEngine.resolve(ev(6.1, 40.5, 29.3, 8, -4 * 60_000L), HOME, NOW, p, false).elapsedSec, 0);

    // The felt event lies inside the default near radius but beyond 50 km, as setting nearRadiusKm
    // to 50 shows; raising feltMinMmi to 3.5 also drops it, so its intensity is below 3.5.
    QuakeEngine.Event felt = ev(4.4, 41.4, 29.5, 8, 60_000);
    assertEquals("hissedildi", tier(felt, HOME, p, false));
    assertEquals("nearby", QuakeEngine.resolve(felt, HOME, NOW, p, false).kind);
    // A felt event 16 min old, and a felt event with no location, are dropped even when forced.
    assertNull(tier(ev(4.4, 41.4, 29.5, 8, 16 * 60_000L), HOME, p, true));
    assertNull(tier(felt, null, p, true));
    p.nearRadiusKm = 50;
    assertNull(tier(felt, HOME, p, false));
    p.nearRadiusKm = 250;
    p.feltMinMmi = 3.5;
    assertNull(tier(felt, HOME, p, false));

    // The weak event and the 10-minute-old late one are dropped unless forced; when forced they
    // come out as hazirlik.
    QuakeEngine.Event weak = ev(3.5, 41.2, 29.0, 20, 0);
    assertNull(tier(weak, HOME, p, false));
    assertEquals("hazirlik", tier(weak, HOME, p, true));
    QuakeEngine.Event late = ev(5.0, 40.6, 28.5, 8, 10 * 60_000L);
    assertNull(tier(late, HOME, p, false));
    assertEquals("hazirlik", tier(late, HOME, p, true));
    // A test event passes whatever its age, distance or magnitude: M2, on the far side of the
    // globe and 3 h old, still comes out kritik.
    QuakeEngine.Event test = ev(2.0, -40, 170, 8, 3 * 3600_000L);
    test.test = true;
    assertEquals("kritik", tier(test, HOME, p, false));
  }

  @Test public void withoutALocationDistanceAndArrivalStayUnknown() {
    // Without a location the M6.2 event falls to uyari, and distance, S arrival and intensity are
    // NaN; an M4.4 event without a location is dropped outright.
    QuakeEngine.Eval r = QuakeEngine.resolve(ev(6.2, 40.5, 29.3, 8, 60_000), null, NOW, new QuakeEngine.Prefs(), false);
    assertEquals("uyari", r.tier);
    assertTrue(Double.isNaN(r.hypoKm) && Double.isNaN(r.sArrivalSec) && Double.isNaN(r.mmi));
    assertNull(tier(ev(4.4, 40.5, 29.3, 8, 60_000), null, new QuakeEngine.Prefs(), false));
  }
}
