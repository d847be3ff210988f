/*
 * A mutable holder for the identity of a terminal: its number, a numeric type code, and its model,
 * brand and system version. Each value is set and read through its own getter and setter, and
 * toString prints all five values. The fields carry no access modifier, so classes in the same
 * package can also read and write them directly.
 */
package com.rensanor.mqtt.entity;

public class MqttDeviceInfo {
    String terminalNumber;

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    String terminalModel;
    String terminalBrand;
    String terminalSystemVersion;
    /**
     * An int, so a terminal whose type was never set reports 0.
     */
    int terminalType;

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalModel() {
        return terminalModel;
    }

    public void setTerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public String getTerminalBrand() {
        return terminalBrand;
    }

    public void setTerminalBrand(String terminalBrand) {
        this.terminalBrand = terminalBrand;
    }

    public String getTerminalSystemVersion() {
        return terminalSystemVersion;
    }

    public void setTerminalSystemVersion(String terminalSystemVersion) {
        this.terminalSystemVersion = terminalSystemVersion;
    }

    @Override
    public String toString() {
        // String values are wrapped in single quotes while the type is printed bare; a string
        // field that was never set prints as null inside the quotes.
        return "MqttDeviceInfo{" +
                "terminalNumber='" + terminalNumber + '\'' +
                ", terminalType=" + terminalType +
                ", terminalModel='" + terminalModel + '\'' +
                ", terminalBrand='" + terminalBrand + '\'' +
                ", terminalSystemVersion='" + terminalSystemVersion + '\'' +
                '}';
    }
}
