/*
 * One degree of latitude on the WGS84 sphere is 6378137 × π/180 ≈ 111319.49 m, whatever the
 * longitude.
 */
package com.valdanix.water.gpsdata.utils.spherical;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CoordinateTypeTest {

    @Test
    void oneDegreeOfLatitudeAlongAMeridian() {
        double metres = CoordinateType.WGS84.distance(new Coordinate(120, 30), new Coordinate(120, 31));
        assertEquals(111319.49, metres, 0.01);
    }
}
