/*
 * Holds eleven String fields for one record, all starting as null. It can be built empty and
 * filled through setters, or built in one call with every value in order. The getters and setters
 * read and write the fields directly, and toString prints all eleven in declaration order. Nothing
 * checks, trims or derives a value, so what is stored is exactly what was passed in.
 */
package com.belribex.scancode.model;

public class CodeInfo {

    /**
     * These fields have package access, so classes in this package can read or write them directly
     * and skip the setters. Nothing validates any value.
     */
    String activeAndVerifyStatus;
    String approveResult;
    String articleCirculationId;
    String code;
    String planBasicId;
    String skuId;
    String skuName;
    String terminalConfirmResult;
    String imgUrl;
    String approveResultDesc;
    String terminalConfirmResultDesc;

    /**
     * Leaves every field null until setters assign them.
     */
    public CodeInfo(){

    }

    /**
     * All eleven parameters are Strings in field declaration order, so swapping two arguments
     * still compiles and silently stores values in the wrong fields.
     */
    public CodeInfo(String activeAndVerifyStatus, String approveResult, String articleCirculationId, String code, String planBasicId, String skuId, String skuName, String terminalConfirmResult, String imgUrl, String approveResultDesc, String terminalConfirmResultDesc) {
        this.activeAndVerifyStatus = activeAndVerifyStatus;
        this.approveResult = approveResult;
        this.articleCirculationId = articleCirculationId;
        this.code = code;
        this.planBasicId = planBasicId;
        this.skuId = skuId;
        this.skuName = skuName;
        this.terminalConfirmResult = terminalConfirmResult;
        this.imgUrl = imgUrl;
        this.approveResultDesc = approveResultDesc;
        this.terminalConfirmResultDesc = terminalConfirmResultDesc;
    }

    /**
     * Each getter returns the stored reference as is, which may be null. Each setter stores its
     * argument with no null check or copying.
     */
    public String getActiveAndVerifyStatus() {
        return activeAndVerifyStatus;
    }

    public void setActiveAndVerifyStatus(String activeAndVerifyStatus) {
        this.activeAndVerifyStatus = activeAndVerifyStatus;
    }

    public String getApproveResult() {
        return approveResult;
    }

    public void setApproveResult(String approveResult) {
        this.approveResult = approveResult;
    }

    public String getArticleCirculationId() {
        return articleCirculationId;
    }

    public void setArticleCirculationId(String articleCirculationId) {
        this.articleCirculationId = articleCirculationId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPlanBasicId() {
        return planBasicId;
    }

    public void setPlanBasicId(String planBasicId) {
        this.planBasicId = planBasicId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getSkuName() {
        return skuName;
    }

    public void setSkuName(String skuName) {
        this.skuName = skuName;
    }

    public String getTerminalConfirmResult() {
        return terminalConfirmResult;
    }

    public void setTerminalConfirmResult(String terminalConfirmResult) {
        this.terminalConfirmResult = terminalConfirmResult;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getApproveResultDesc() {
        return approveResultDesc;
    }

    public void setApproveResultDesc(String approveResultDesc) {
        this.approveResultDesc = approveResultDesc;
    }

    public String getTerminalConfirmResultDesc() {
        return terminalConfirmResultDesc;
    }

    public void setTerminalConfirmResultDesc(String terminalConfirmResultDesc) {
        this.terminalConfirmResultDesc = terminalConfirmResultDesc;
    }

    /**
     * Values are joined with string concatenation, which turns a null field into the text null.
     * For example, a null code prints as code='null', the same as the four-letter string "null".
     * Values are wrapped in single quotes without escaping, so a quote inside a value prints
     * unchanged.
     */
    @Override
    public String toString() {
        return "CodeInfo{" +
                "activeAndVerifyStatus='" + activeAndVerifyStatus + '\'' +
                ", approveResult='" + approveResult + '\'' +
                ", articleCirculationId='" + articleCirculationId + '\'' +
                ", code='" + code + '\'' +
                ", planBasicId='" + planBasicId + '\'' +
                ", skuId='" + skuId + '\'' +
                ", skuName='" + skuName + '\'' +
                ", terminalConfirmResult='" + terminalConfirmResult + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", approveResultDesc='" + approveResultDesc + '\'' +
                ", terminalConfirmResultDesc='" + terminalConfirmResultDesc + '\'' +
                '}';
    }
}
