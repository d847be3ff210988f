/*
 * Pairs each device platform with a fixed integer code: Android 1, IOS 2.
 */
package com.rensanor.mqtt.sdk.enums;

public enum TerminalTypeEnum {
    /**
     * 设备类型
     */
    Android(1),
    IOS(2);

    private Integer value;

    private TerminalTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
