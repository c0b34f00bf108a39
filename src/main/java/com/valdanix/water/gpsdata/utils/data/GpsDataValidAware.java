package com.valdanix.water.gpsdata.utils.data;

import com.valdanix.water.gpsdata.utils.spherical.Coordinate;

/**
 * 定义GPS数据校验算法需要的基本信息
 */
public interface GpsDataValidAware {

    /**
     * 数据是否有效
     * @return
     */
    boolean isValid();

    /**
     * GPS数据采集时间
     * @return
     */
    long gpsTime();

    /**
     * GPS速度
     * @return
     */
    double gpsSpeed();

    /**
     * @return 经度
     * */
    double longitude();

    /**
     * @return 纬度
     * */
    double latitude();

    /**
     * Builds the coordinate with longitude first and latitude second, so implementations only need
     * to supply the two plain values.
     */
    default Coordinate coordinate() {
        return new Coordinate(longitude(), latitude());
    }
}
