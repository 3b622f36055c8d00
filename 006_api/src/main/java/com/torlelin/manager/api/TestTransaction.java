/*
 * Data holder for one transaction measured on a device: app, device and network details, CPU,
 * memory and battery averages and maxima, transfer totals, duration, speed index, and attachment
 * and video references, tied to a user, project and test. Every field has a plain getter and
 * setter with no checks. All numeric fields use boxed types, so null can mean not set and stays
 * distinct from zero. toString prints every field by reflection in JSON style. The static
 * buildLink builds the relative browser path that shows one transaction by id.
 */
package com.torlelin.manager.api;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Has no explicit constructor, so a new instance starts with all fields null and is filled through
 * the setters.
 */
public class TestTransaction {

    private Long id;
    private String name;
    private String appName;
    private String appVersion;
    /**
     * The setter keeps the Date reference it is given, so later changes to that Date show through
     * getStartTime.
     */
    private Date startTime;
    private String deviceUid;
    private String deviceName;
    private String deviceModel;
    private String deviceOs;
    private String deviceManufacturer;
    private String deviceVersion;
    private String deviceScreen;
    private String deviceType;
    private String networkProfile;
    /**
     * CPU, memory and battery each come as an average and a maximum pair, each settable on its
     * own, and nothing here keeps avg at or below max.
     */
    private Double cpuAvg;
    private Double cpuMax;
    private Double memAvg;
    private Double memMax;
    private Double batteryAvg;
    private Double batteryMax;
    /**
     * Upload and download totals are Long, so a count of zero differs from a null that was never
     * set.
     */
    private Long totalUploadedBytes;
    private Long totalDownloadedBytes;
    private Long duration;
    private Integer speedIndex;
    /**
     * An attachment is referenced both by id and by path, and the two fields are set
     * independently.
     */
    private Long attachmentId;
    private String attachmentPath;
    /**
     * videoStart and videoEnd are stored separately with no check that the end comes after the
     * start.
     */
    private Long videoStart;
    private Long videoEnd;

    /**
     * userName, projectName and testId link the transaction back to who ran it and in which
     * project and test.
     */
    private String userName;
    private String projectName;
    private Long testId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceScreen() {
        return deviceScreen;
    }

    public void setDeviceScreen(String deviceScreen) {
        this.deviceScreen = deviceScreen;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getNetworkProfile() {
        return networkProfile;
    }

    public void setNetworkProfile(String networkProfile) {
        this.networkProfile = networkProfile;
    }

    public Double getCpuAvg() {
        return cpuAvg;
    }

    public void setCpuAvg(Double cpuAvg) {
        this.cpuAvg = cpuAvg;
    }

    public Double getCpuMax() {
        return cpuMax;
    }

    public void setCpuMax(Double cpuMax) {
        this.cpuMax = cpuMax;
    }

    public Double getMemAvg() {
        return memAvg;
    }

    public void setMemAvg(Double memAvg) {
        this.memAvg = memAvg;
    }

    public Double getMemMax() {
        return memMax;
    }

    public void setMemMax(Double memMax) {
        this.memMax = memMax;
    }

    public Double getBatteryAvg() {
        return batteryAvg;
    }

    public void setBatteryAvg(Double batteryAvg) {
        this.batteryAvg = batteryAvg;
    }

    public Double getBatteryMax() {
        return batteryMax;
    }

    public void setBatteryMax(Double batteryMax) {
        this.batteryMax = batteryMax;
    }

    public Long getTotalUploadedBytes() {
        return totalUploadedBytes;
    }

    public void setTotalUploadedBytes(Long totalUploadedBytes) {
        this.totalUploadedBytes = totalUploadedBytes;
    }

    public Long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }

    public void setTotalDownloadedBytes(Long totalDownloadedBytes) {
        this.totalDownloadedBytes = totalDownloadedBytes;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Integer getSpeedIndex() {
        return speedIndex;
    }

    public void setSpeedIndex(Integer speedIndex) {
        this.speedIndex = speedIndex;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public Long getVideoStart() {
        return videoStart;
    }

    public void setVideoStart(Long videoStart) {
        this.videoStart = videoStart;
    }

    public Long getVideoEnd() {
        return videoEnd;
    }

    public void setVideoEnd(Long videoEnd) {
        this.videoEnd = videoEnd;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }

    /**
     * Builds a link to see transaction in a browser.
     *
     * @param transactionId is used as query parameter 'trans_id'
     * @param accessKey     is used as query parameter 'token'
     * @return url for see transaction details
     */
    @Nonnull
    public static String buildLink(@Nonnull Long transactionId, @Nullable String accessKey) {
        // With transactionId 17 and accessKey "k" the result is
        // "/test-trans/index.html?trans_id=17&token=k"; with a null or empty accessKey it is
        // "/test-trans/index.html?trans_id=17".
        StringBuilder sb = new StringBuilder();
        sb.append("/test-trans/index.html?trans_id=");
        // A null transactionId throws NullPointerException with the given message before anything
        // is returned.
        sb.append(Objects.requireNonNull(transactionId, "transactionId should be not null"));
        // isNotEmpty lets a whitespace-only key through, since only null and "" are left out.
        if (StringUtils.isNotEmpty(accessKey)) {
            sb.append("&token=").append(accessKey);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Reads fields by reflection, so fields added later show up without changing this method,
        // and null fields are printed as well.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.JSON_STYLE);
    }
}
