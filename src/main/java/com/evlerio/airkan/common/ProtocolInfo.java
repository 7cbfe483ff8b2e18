/*
 * Holds a protocol version code and its text description, with plain getters and setters.
 */
package com.evlerio.airkan.common;

public class ProtocolInfo {
    /**
     * These are the defaults used by the no-argument constructor. The two-argument constructor
     * replaces both.
     */
    private int code = 16777216;
    private String description = "Airkan Protocol Version 1.0";

    public ProtocolInfo() {
    }

    public ProtocolInfo(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
