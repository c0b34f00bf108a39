/*
 * Replays a CSV track through a single Route, printing each point with the boolean onNext returns,
 * then the list sizes and both mileage figures. Point adapts one row to GpsDataValidAware. main
 * reads the file, skips the header row and feeds the rows in file order, so Route sees them in the
 * order written.
 */
package com.valdanix.water.gpsdata.example;

import com.valdanix.water.gpsdata.utils.data.GpsDataValidAware;
import com.valdanix.water.gpsdata.utils.process.DeviationConfig;
import com.valdanix.water.gpsdata.utils.process.Route;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Feeds the points of a CSV file (gpsTime,longitude,latitude,speed,valid) to one Route and prints
 * what it answers for each point, then the totals.
 */
public class RouteExample {

    /**
     * The caller's own point type.
     */
    public static class Point implements GpsDataValidAware {
        private final long gpsTime;
        private final double longitude;
        private final double latitude;
        private final double speed;
        private final boolean valid;

        public Point(long gpsTime, double longitude, double latitude, double speed, boolean valid) {
            this.gpsTime = gpsTime;
            this.longitude = longitude;
            this.latitude = latitude;
            this.speed = speed;
            this.valid = valid;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public long gpsTime() {
            return gpsTime;
        }

        @Override
        public double gpsSpeed() {
            return speed;
        }

        @Override
        public double longitude() {
            return longitude;
        }

        @Override
        public double latitude() {
            return latitude;
        }

        @Override
        public String toString() {
            // Emits the fields in the same order as the input columns, so a printed point reads
            // back as a CSV row.
            return gpsTime + "," + longitude + "," + latitude + "," + speed + "," + valid;
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] must name the file; with an empty file subList(1, 0) throws
        // IllegalArgumentException.
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        Route<Point> route = new Route<>(new DeviationConfig());

        for (String line : lines.subList(1, lines.size())) {
            // Plain comma split with no quoting; a row with fewer than five fields throws
            // ArrayIndexOutOfBoundsException, and parseBoolean gives false for anything but "true"
            // in any case.
            String[] f = line.split(",");
            Point point = new Point(Long.parseLong(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Double.parseDouble(f[3]), Boolean.parseBoolean(f[4]));
            System.out.println(point + " -> " + route.onNext(point));
        }

        System.out.println("points kept: " + route.getPoints().size());
        System.out.println("valid points: " + route.getValidPoints().size());
        System.out.println("mileage(false) km: " + route.mileage(false));
        // filterStops runs before mileage(true) is read, the same order RouteTest uses.
        System.out.println("points after filterStops: " + route.filterStops().size());
        System.out.println("mileage(true) km: " + route.mileage(true));
    }
}
