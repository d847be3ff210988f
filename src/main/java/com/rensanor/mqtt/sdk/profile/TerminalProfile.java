/*
 * Mutable holder for one device's identity: terminal number, integer type code, model, brand,
 * system version, account id and language. Both constructors set the same six fields, and only the
 * seven-argument one also sets language, so the six-argument form leaves it null until setLanguage
 * is called. Getters and setters read and write the fields directly, with no checks.
 */
package com.rensanor.mqtt.sdk.profile;

/**
 * 设备端基础信息
 */
public class TerminalProfile {
    /**
     * 终端号
     */
    private String terminalNumber;
    /**
     * 设备类型. 1.Android 2.iOS
     */
    private Integer terminalType;
    /**
     * 终端型号
     */
    private String terminalModel;
    /**
     * 品牌
     */
    private String terminalBrand;
    /**
     * 系统版本号
     */
    private String terminalSystemVersion;
    /**
     * 应用账号/企业ID
     */
    private String accountId;

    /**
     * 語言
     */
    private String language;

    /**
     * Argument order differs from field order: accountId comes third, before model, brand and
     * system version, so positional callers must follow this order.
     */
    public TerminalProfile(String terminalNumber, Integer terminalType, String accountId, String terminalModel, String terminalBrand, String terminalSystemVersion) {
        this.terminalNumber = terminalNumber;
        this.terminalType = terminalType;
        this.terminalModel = terminalModel;
        this.terminalBrand = terminalBrand;
        this.terminalSystemVersion = terminalSystemVersion;
        this.accountId = accountId;
    }

    //构造函数
    public TerminalProfile(String terminalNumber, Integer terminalType, String accountId, String terminalModel, String terminalBrand, String terminalSystemVersion,String language) {
        // The seven-argument form adds language at the end; the first six arguments keep the same
        // order as the other constructor.
        this.terminalNumber = terminalNumber;
        this.terminalType = terminalType;
        this.terminalModel = terminalModel;
        this.terminalBrand = terminalBrand;
        this.terminalSystemVersion = terminalSystemVersion;
        this.accountId = accountId;
        this.language = language;
    }



    /**
     * Returns null for a profile built with the six-argument constructor unless setLanguage has
     * run.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    /**
     * Boxed Integer, so it may be null; unboxing it to an int would then throw
     * NullPointerException.
     */
    public Integer getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(Integer terminalType) {
        this.terminalType = terminalType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        // Lists six fields in constructor order; language is left out of the text.
        return "TerminalProfile{" +
                "terminalNumber='" + terminalNumber + '\'' +
                ", terminalType=" + terminalType +
                ", accountId='" + accountId + '\'' +
                ", terminalModel='" + terminalModel + '\'' +
                ", terminalBrand='" + terminalBrand + '\'' +
                ", terminalSystemVersion='" + terminalSystemVersion + '\'' +
                '}';
    }
}
