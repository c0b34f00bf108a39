package com.valdanix.water.gpsdata.utils.spherical;

/**
 * Each type measures on a sphere of its own radius, in metres.
 */
public enum CoordinateType {

    /**
     * 取WGS84的长半轴为球半径
     * */
    WGS84(6378137.0);

    private final double radius;

    CoordinateType(double radius) {
        this.radius = radius;
    }

    /**
     * Great-circle (haversine) distance in metres between two coordinates given in degrees.
     */
    public double distance(Coordinate alpha, Coordinate beta) {
        double alphaLat = Math.toRadians(alpha.getTheta());
        double betaLat = Math.toRadians(beta.getTheta());
        double halfLat = Math.sin((betaLat - alphaLat) / 2);
        double halfLon = Math.sin(Math.toRadians(beta.getPhi() - alpha.getPhi()) / 2);

        // Both latitude cosines shrink the longitude term, so it vanishes at the poles.
        double h = halfLat * halfLat + Math.cos(alphaLat) * Math.cos(betaLat) * halfLon * halfLon;
        // h stays within [0, 1]; one degree of latitude gives 2 × 6378137 × asin(sin 0.5°) ≈
        // 111319.49 m.
        return 2 * radius * Math.asin(Math.sqrt(h));
    }
}
