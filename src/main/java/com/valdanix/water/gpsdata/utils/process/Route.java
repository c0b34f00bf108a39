/*
 * Collects GPS points pushed through onNext and drops exact repeats. Once continuousValidCnt
 * points exist, it finds the first run of that many pairwise plausible points and uses it to seed
 * validPoints. After that, a new point joins validPoints only if it is plausible against the last
 * accepted one. Plausibility compares the WGS84 distance and time gap of two points with vMax and
 * with a bound built from the reported speeds. filterStops slides a six-point window over
 * validPoints and drops the interior points of turning or stalled runs, mileage sums segment
 * distances over the filtered or available points, and clear resets the state for a new track.
 */
package com.valdanix.water.gpsdata.utils.process;

import com.valdanix.water.gpsdata.utils.data.GpsDataValidAware;
import com.valdanix.water.gpsdata.utils.spherical.Coordinate;
import com.valdanix.water.gpsdata.utils.spherical.CoordinateType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Route<T extends GpsDataValidAware> {
    private static final Logger logger = LoggerFactory.getLogger(Route.class);

    public static final long ONE_HOUR_TO_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Kept by reference, so later changes to the same config object affect validation and
     * filtering.
     */
    private DeviationConfig config;
    /**
     * Every non-duplicate point in arrival order, including points that fail validation.
     */
    private LinkedList<T> points = new LinkedList<>();
    /**
     * Stays empty until a base point is found; its first element is that base point.
     */
    private LinkedList<T> validPoints = new LinkedList<>();
    /**
     * Position of the base point in points, or -1 while none is found; availablePoints picks its
     * list by this value.
     */
    private int foundIndex = -1;

    public Route(DeviationConfig config) {
        this.config = config;
    }

    /**
     * Returns false for a duplicate. Before a base exists, it returns true even if the point was
     * not judged. Afterwards, it returns whether the point passed validation against the last
     * valid point.
     */
    public boolean onNext(T now) {

        if (checkIfDuplicate(now, points)) {
            return false;
        }

        // 1、添加进path
        points.add(now);

        if (validPoints.size() == 0) {
            // 2、找到第一个有效基准点
            // 已经findBase的结果不为0；暂时还没有base
            if (points.size() >= config.getContinuousValidCnt()) {
                // Until a base is found, this rescans all points on every call.
                int basePoint = findBasePoint();
                // available
                if (basePoint >= 0) {
                    foundIndex = basePoint;
                    // findSuccess
                    T pre = null;
                    int currentIdx = 0;
                    // Points before the base are dropped. Each later point is validated against
                    // the base point itself, because pre is assigned only at foundIndex.
                    for (T next: points) {
                        if (currentIdx == foundIndex) {
                            pre = next;
                            validPoints.add(next);
                        } else if (currentIdx > foundIndex) {
                            if (simpleGpsValidate(pre, next)) {
                                validPoints.add(next);
                            }
                        }
                        currentIdx++;
                    }
                }
            }
            return true;
        }

        // 2、过滤简单噪声点

        T last = validPoints.getLast();
        // A rejected point stays in points but never becomes the anchor for later comparisons.
        boolean validate = simpleGpsValidate(last, now);
        if (validate) {
            validPoints.add(now);
        }
        return validate;
    }

    private boolean checkIfDuplicate(T data, List<T> gpsDataSet) {
        // Exact equality on longitude, latitude and time, so a repeat that differs in any one of
        // them is kept.
        return gpsDataSet.stream().anyMatch(g -> {
            if (g.longitude() == data.longitude() &&
                    g.latitude() == data.latitude() &&
                    g.gpsTime() == data.gpsTime()) {
                logger.warn("Found duplicate points, info: {}", data.toString());
                return true;
            }
            return false;
        });
    }

    private int findBasePoint() {
        int size = points.size();
        int foundIdx = -1;
        // Tries every window that fits. With 6 points and a count of 4, idx runs 0, 1, 2, and the
        // first window whose adjacent pairs all pass wins.
        for (int idx = 0; idx + config.getContinuousValidCnt() <= size; idx++) {
            List<T> collect =
                    points.stream().skip(idx).limit(config.getContinuousValidCnt()).collect(Collectors.toList());
            if (whetherAllValid(collect)) {
                logger.info("找到第一个有效数值点：{}", collect.get(0).toString());
                foundIdx = idx;
                break;
            }
        }
        return foundIdx;
    }

    private boolean whetherAllValid(List<T> data) {
        // findBasePoint always passes exactly continuousValidCnt points.
        if (data.size() != config.getContinuousValidCnt()) {
            logger.error("size not match, expected {}, but {}", config.getContinuousValidCnt(), data.size());
            throw new IllegalStateException(String.format("size not match, expected %d, but %d", config.getContinuousValidCnt(), data.size()));
        }

        Iterator<T> iterator = data.iterator();
        // Reached only when continuousValidCnt is 0, in which case an empty window counts as
        // invalid.
        if (!iterator.hasNext()) {
            return false;
        }


        T pre = iterator.next();

        while (iterator.hasNext()) {
            T next = iterator.next();
            if (!simpleGpsValidate(pre, next)) {
                return false;
            }
            pre = next;
        }

        return true;
    }

    /**
     * A pair with equal timestamps can't yield a speed, so it falls back to the validity flag of
     * the point being validated.
     */
    private boolean simpleGpsValidate(T last, T now) {
        boolean valid = true;

        long lastGpsTime = last.gpsTime();
        long nowGpsTime = now.gpsTime();
        if (lastGpsTime == nowGpsTime) {
            return now.isValid();
        }

        // Uses the absolute difference, so out-of-order timestamps are judged like in-order ones.
        long deltaMillis = Math.abs(nowGpsTime - lastGpsTime);
        double deltaHour = (double) deltaMillis / ONE_HOUR_TO_MILLIS;
        Coordinate lastCoordinate = last.coordinate();
        Coordinate nowCoordinate = now.coordinate();
        double distance = CoordinateType.WGS84.distance(lastCoordinate, nowCoordinate);

        // Example: a distance of 1500 over 36000 ms gives deltaHour 0.01 and speed 1500 / 0.01 /
        // 1000 = 150, which is above the default vMax of 120.
        double speed = distance / deltaHour / 1000;

        // There is no early return; the distance check below still runs and may also log.
        if (speed > config.getVMax()) {
            logger.debug("Exceed max speed, config {}, now {}", config.getVMax(), speed);
            valid = false;
        }

        double lastGpsSpeed = last.gpsSpeed();
        double nowGpsSpeed = now.gpsSpeed();

        double maxSpeed = Math.max(Math.max(lastGpsSpeed, nowGpsSpeed), config.getReferSpeed());
        // The largest of both reported speeds and referSpeed, plus twice gpsDeviation. With the
        // defaults and deltaHour 0.01 this is 120 * 0.01 * 1000 + 40 = 1240, so the 1500 example
        // fails here too.
        double maxDistance = maxSpeed * deltaHour * 1000 + 2 * config.getGpsDeviation();
        if (distance > maxDistance) {
            logger.debug("Gps data, exceed distance, max distance {}, now {}", maxDistance, distance);
            valid = false;
        }

        return valid;
    }

    /**
     * 执行驻车过滤，结果中已经没有对应的无效点了
     * */
    public List<T> filterStops() {
        // Reads validPoints, so before a base is found the result is empty.
        return stopFilterAlgorithm(validPoints.iterator(), config);
    }

    public double mileage(boolean filterStop) {
        // A null value disables gap skipping.
        Long milTrackTime = config.getMilTrackTime();

        // Without stop filtering, if no base has been found yet, every raw point is counted.
        List<T> ts = filterStop ? filterStops() : availablePoints();

        Iterator<T> iterator = ts.iterator();

        double totalMileage = 0.0;

        T previous = null;
        if (iterator.hasNext()) {
            previous = iterator.next();
        }

        while (iterator.hasNext()) {
            T current = iterator.next();
            long millsGap = Math.abs(current.gpsTime() - previous.gpsTime());

            // A gap at or above the limit (5 minutes exactly counts by default) skips only that
            // segment; previous still advances to current.
            if (milTrackTime != null && millsGap >= milTrackTime) {
                previous = current;
                continue;
            }

            double distance = CoordinateType.WGS84.distance(current.coordinate(), previous.coordinate());
            totalMileage += distance / 1000;
            previous = current;
        }

        return totalMileage;
    }

    /**
     * The config is kept, and the next onNext restarts the base search.
     */
    public void clear() {
        points.clear();
        validPoints.clear();
        foundIndex = -1;
    }

    private static <T extends GpsDataValidAware> List<T> stopFilterAlgorithm(Iterator<T> gpsIterator, DeviationConfig config) {

        int idx = 0;

        LinkedList<IndexedEntity<T>> indexedGps = new LinkedList<>();
        while (gpsIterator.hasNext()) {
            T next = gpsIterator.next();
            // Each index records the point's position in the input, so removals can be matched
            // after the scan.
            indexedGps.add(new IndexedEntity<>(next, idx++));
        }

        Set<Integer> removeIndex = new TreeSet<>();

        // init a queue, put first five in
        Iterator<IndexedEntity<T>> iterator = indexedGps.iterator();

        int pointCount = config.getPointCount();
        long millis = config.getMillisThreshold();

        // The window size is fixed, independent of pointCount: 5 buffered points plus the incoming
        // one make the 6 that stopFilter asserts.
        int size = 5;
        LinkedList<IndexedEntity<T>> buffer = new LinkedList<>();
        while (iterator.hasNext() && buffer.size() < size) {
            IndexedEntity<T> next = iterator.next();
            buffer.offer(next);
        }

        // With exactly 5 points the loop below never runs, so all points are kept as well.
        if (buffer.size() < size) {
            logger.warn("No enough data available for stop filter");
            return indexedEntityTransformer(indexedGps);
        }

        boolean inAlarm = false;
        LinkedList<IndexedEntity<T>> alarms = new LinkedList<>();
        while (iterator.hasNext()) {
            IndexedEntity<T> next = iterator.next();
            buffer.add(next);

            // The flag is carried between windows, because stopFilter treats straight movement
            // differently when already in alarm.
            inAlarm = stopFilter(buffer, inAlarm, config);
            if (inAlarm) {
                // stopFilter measures the turn at the window's point 2, so that point is marked.
                alarms.add(buffer.get(2));
            } else {
                // check alarms count
                IndexedEntity<T> first = buffer.peekFirst();
                IndexedEntity<T> last = buffer.peekLast();
                // The span checked belongs to the current six-point window, not the alarm run. The
                // alarms are cleared either way.
                if (alarms.size() > pointCount && last.entity.gpsTime() - first.entity.gpsTime() > millis) {
                    invalidAndRemove(alarms, removeIndex);
                }
                alarms.clear();
            }

            buffer.pollFirst();
        }

        // check end buffer
        // 处于结束阶段
        // 此时不用判断是否已经放置在removeIndex中
        // The run still open at the end is judged by pointCount and millisThreshold as in the loop:
        // its last three points never reach the window's point 2, and the span is that of the last
        // six-point window.
        if (inAlarm && alarms.size() > pointCount - 3 && buffer.peekLast().entity.gpsTime()
                - indexedGps.get(buffer.peekFirst().index - 1).entity.gpsTime() > millis) {
            invalidAndRemove(alarms, removeIndex);
        }

        // Removal goes by recorded index; the TreeSet stores each index once.
        indexedGps.removeIf(gps -> removeIndex.contains(gps.index));

        return indexedEntityTransformer(indexedGps);
    }

    private static <T extends GpsDataValidAware> List<T> indexedEntityTransformer(List<IndexedEntity<T>> entities) {
        ArrayList<T> objects = new ArrayList<>(entities.size());
        for (IndexedEntity<T> entity : entities) {
            objects.add(entity.entity);
        }

        return objects;
    }

    static class IndexedEntity<T> {
        int index;
        T entity;

        IndexedEntity(T entity, int index) {
            this.entity = entity;
            this.index = index;
        }
    }

    /**
     * Keeps the first and last alarm points and marks the ones between. For example, indices 10 to
     * 17 remove 11 to 16, and a run of two or fewer removes nothing.
     */
    private static <T extends GpsDataValidAware> void invalidAndRemove(LinkedList<IndexedEntity<T>> alarms, Set<Integer> removeIndex) {

        // 保留头尾
        alarms.pollFirst();
        alarms.pollLast();

        IndexedEntity<T> poll;
        while ((poll = alarms.poll()) != null) {
            removeIndex.add(poll.index);
        }
    }

    private static <T extends GpsDataValidAware> boolean stopFilter(LinkedList<IndexedEntity<T>> data, boolean preInAlarm, DeviationConfig config) {
        // Checked only when assertions are enabled.
        assert data.size() == 6 : "Error data size, expected 6, but actual " + data.size();

        // angleThreshold is in degrees; distanceThreshold is compared directly with
        // nominalDistance on Coordinate components.
        double angle = Math.toRadians(config.getAngleThreshold());
        double distance = config.getDistanceThreshold();

        GpsDataValidAware data1 = data.get(1).entity;
        GpsDataValidAware data2 = data.get(2).entity;
        GpsDataValidAware data3 = data.get(3).entity;

        double line12 = angle(data1.coordinate(), data2.coordinate());
        double line23 = angle(data2.coordinate(), data3.coordinate());

        // 若两个点相同，角度为NaN
        double deltaAngle = Math.abs(line12 - line23);

        // A repeated position (NaN heading) or a heading change at or above the threshold raises
        // an alarm. A straight step never starts an alarm, and it keeps one going only while the
        // means of points 0–4 and 1–5 lie within distanceThreshold.
        if (!Double.isNaN(line12) && !Double.isNaN(line23) && deltaAngle < angle) {
            if (preInAlarm) {
                List<IndexedEntity<T>> sub05 = data.subList(0, 5);
                List<IndexedEntity<T>> sub16 = data.subList(1, 6);

                Coordinate avg05 = avg(sub05);
                Coordinate avg16 = avg(sub16);

                double dist = nominalDistance(avg05, avg16);

                return dist <= distance;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Plain Euclidean distance on the phi and theta components.
     */
    private static double nominalDistance(Coordinate alpha, Coordinate beta) {
        double v = Math.pow(alpha.getPhi() - beta.getPhi(), 2)
                + Math.pow(alpha.getTheta() - beta.getTheta(), 2);

        return Math.sqrt(v);
    }

    private static double angle(Coordinate alpha, Coordinate beta) {
        double distance = nominalDistance(alpha, beta);

        if (distance == 0) {
            return Double.NaN;
        }

        // Taking acos of the phi share of the step gives a heading in [0, π] from the phi axis.
        // The sign of the theta change is lost, so steps mirrored across that axis get equal
        // values.
        double v = (beta.getPhi() - alpha.getPhi()) / distance;
        return Math.acos(v);
    }

    private static <T extends GpsDataValidAware> Coordinate avg(List<IndexedEntity<T>> data) {
        int size = data.size();
        double longitude = 0D, latitude = 0D;
        for (IndexedEntity<T> datum : data) {
            longitude += datum.entity.longitude();
            latitude += datum.entity.latitude();
        }

        // stopFilter always passes five entries, so size is never zero here.
        return new Coordinate(longitude / size, latitude / size);
    }

    /**
     * Returns the live list, so caller changes alter the route's state.
     */
    public LinkedList<T> getValidPoints() {
        return validPoints;
    }

    public LinkedList<T> getPoints() {
        return points;
    }

    public LinkedList<T> availablePoints() {
        // Before a base exists, this returns the raw points, including invalid ones.
        if (foundIndex >= 0) {
            return validPoints;
        }

        return points;
    }
}
