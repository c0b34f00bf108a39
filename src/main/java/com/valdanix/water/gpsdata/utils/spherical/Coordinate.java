package com.valdanix.water.gpsdata.utils.spherical;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A point on the sphere in degrees, stored as given: phi is the longitude, theta the latitude.
 */
@Getter
@AllArgsConstructor
public class Coordinate {

    /**
     * 经度
     * */
    private final double phi;
    /**
     * 纬度
     * */
    private final double theta;
}
