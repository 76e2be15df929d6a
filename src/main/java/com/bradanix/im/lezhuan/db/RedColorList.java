/*
 * Plain data holder that pairs a red-packet id with a timestamp and offers getters, setters and an
 * empty constructor.
 */
package com.bradanix.im.lezhuan.db;

public class RedColorList {
    /** open红包id */
    private String redPackageId;

    /** 时间戳 */
    private Long timestamp;

    /**
     * Leaves both fields null; the timestamp is a boxed Long, so any reader that unboxes it must
     * check for null first.
     */
    public RedColorList() {
    }

    public RedColorList(String redPackageId, Long timestamp) {
        this.redPackageId = redPackageId;
        this.timestamp = timestamp;
    }

    public String getRedPackageId() {
        return redPackageId;
    }

    public void setRedPackageId(String redPackageId) {
        this.redPackageId = redPackageId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
