/*
 * Checks Route through what onNext accepts and the lists and mileage it then reports. Helpers
 * build valid points at speed 35 with times in milliseconds, and each test feeds a time-ordered
 * track into the route field, which JUnit recreates for every test method.
 */
package com.valdanix.water.gpsdata.utils.process;

import com.valdanix.water.gpsdata.example.RouteExample.Point;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RouteTest {

    private final Route<Point> route = new Route<>(new DeviationConfig());

    private static Point at(long seconds, double longitude, double latitude) {
        return new Point(seconds * 1000, longitude, latitude, 35, true);
    }

    /** Feeds points moving east 0.001° every 10 s, starting at the given time and longitude. */
    private void east(int count, long fromSeconds, double fromLongitude) {
        for (int i = 0; i < count; i++) {
            // At latitude 30 each 0.001° step is 6378137 × π/180 × 0.001 × cos 30° ≈ 96.41 m, the
            // segment used below.
            route.onNext(at(fromSeconds + 10 * i, fromLongitude + 0.001 * i, 30));
        }
    }

    private List<Long> seconds(List<Point> points) {
        return points.stream().map(p -> p.gpsTime() / 1000).collect(Collectors.toList());
    }

    @Test
    void onNextRejectsDuplicatesAndFarJumps() {
        east(5, 0, 120);
        assertFalse(route.onNext(at(40, 120.004, 30)));
        // 1° east in 10 s is about 96 km, so this point is refused; the counts below show it still
        // lands in getPoints but not the valid list, while the repeated 40 s lands in neither.
        assertFalse(route.onNext(at(50, 121, 30)));
        assertTrue(route.onNext(at(60, 120.006, 30)));

        assertEquals(7, route.getPoints().size());
        assertEquals(6, route.getValidPoints().size());
        assertEquals(60, route.getValidPoints().getLast().gpsTime() / 1000);
    }

    @Test
    void pointsBeforeTheBaseStayOut() {
        assertTrue(route.onNext(at(0, 0, 0)));
        east(3, 10, 120);
        assertTrue(route.getValidPoints().isEmpty());
        // Three track points after the far point at 0,0 leave nothing valid, yet availablePoints
        // returns all four fed.
        assertEquals(4, route.availablePoints().size());

        assertTrue(route.onNext(at(40, 120.003, 30)));
        assertEquals(Arrays.asList(10L, 20L, 30L, 40L), seconds(route.getValidPoints()));
        assertSame(route.getValidPoints(), route.availablePoints());
    }

    @Test
    void mileageSkipsLongGaps() {
        east(5, 0, 120);
        // The 5 expected segments are the 4 of the first run plus 340→350; the step across the 300
        // s gap after 40 s is not counted.
        east(2, 340, 120.005);
        double segment = 0.09640551;
        assertEquals(5 * segment, route.mileage(false), 1e-6);
    }

    @Test
    void filterStopsKeepsTheStopsFirstAndLastPoints() {
        east(10, 0, 120);
        for (long s = 100; s < 200; s += 10) {
            route.onNext(at(s, 120.010, 30));
        }
        east(10, 200, 120.011);

        List<Long> expected = seconds(route.getValidPoints());
        // Only the stop's first and last points survive; standing points add no distance, so both
        // mileages match.
        expected.removeIf(s -> s > 100 && s < 190);
        assertEquals(expected, seconds(route.filterStops()));
        assertEquals(route.mileage(false), route.mileage(true), 1e-9);
    }

    @Test
    void sameTimeFallsBackToTheNewPointsFlag() {
        east(6, 0, 120);
        assertFalse(route.onNext(new Point(50_000, 0, 0, 35, false)));
        assertTrue(route.onNext(at(60, 120.006, 30)));
    }

    @Test
    void clearEmptiesBothLists() {
        east(5, 0, 120);
        route.clear();
        assertTrue(route.getPoints().isEmpty());
        assertTrue(route.getValidPoints().isEmpty());
    }
}
