/*
 * Holds one decoded report. DataParse writes the public fields directly, Lombok's @Data adds
 * accessors for every field plus equals and hashCode, and the explicit toString prints only the
 * decoded fields.
 */
package com.quick.ktt.core;

import java.util.Date;

import lombok.Data;

/**
 * GPS实体信息
 */
@Data
public class GpsPosition {

    public long vehId;
    public String license;
    public long routeId;

    public String routeCode;
    /**
     * Text of the form 20yy-MM-dd HH:mm:ss, built from BCD bytes.
     */
    public String time;
    /**
     * Degrees, the raw dword divided by 1000000.
     */
    public double latitude;
    public double longitude;
    public int angle;
    public int speed;
    public byte upDown;
    public int siteNum;
    /**
     * Set to 0xFF for type 0x01 position frames; type 0x02 frames copy this byte from the frame.
     */
    public byte inout;
    public String busid;
    private Date bak2;
    private String area;
    private String lane;
    private String table;
    private Boolean flag;

    @Override
    public String toString() {
        return "GpsPosition{" +
                "vehId=" + vehId +
                ", license='" + license + '\'' +
                ", routeId=" + routeId +
                ", routeCode='" + routeCode + '\'' +
                ", time='" + time + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", angle=" + angle +
                ", speed=" + speed +
                ", upDown=" + upDown +
                ", siteNum=" + siteNum +
                ", inout=" + inout +
                '}';
    }
}
