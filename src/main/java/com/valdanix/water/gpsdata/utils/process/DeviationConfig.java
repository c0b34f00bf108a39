/*
 * Holds the tunable thresholds, with defaults, that Route reads for point validation, mileage gap
 * skipping and stop filtering; Lombok @Data generates the getters and setters it calls.
 */
package com.valdanix.water.gpsdata.utils.process;

import lombok.Data;

@Data
public class DeviationConfig {

    /**
     * 算法开始执行需要的连续有效点数
     * */
    private Integer continuousValidCnt = 4;
    /**
     * 其算法参数
     * */
    private Double vMax = 120.0;
    private Double referSpeed = 120.0;
    private Double gpsDeviation = 20.0;

    /**
     * 毫秒级别的里程统计时间
     * 若存在多个点，统计相邻两点的时间差大于该值，放弃该点
     * */
    private Long milTrackTime = 5 * 60 * 1000L;

    private double angleThreshold = 30.0;
    private double distanceThreshold = 0.0000008;
    private int pointCount = 5;
    private long millisThreshold = 30000;
}
