/*
 * One timed transaction of a test run, stored as a row and sent as JSON. It carries app and device
 * details, CPU, memory and battery figures, byte totals, video offsets, and links to a project and
 * a video attachment. The transient projectName and attachmentPath fill in while no project or
 * attachment is linked, and the getters prefer the linked entity once there is one. In JSON, the
 * project and attachment objects and the project id are hidden, but attachmentId, projectName and
 * attachmentPath appear.
 */
package com.torlelin.manager.entities.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The server side of the API's TestTransaction: the same fields, stored per project, with its own
 * video attachment. projectName is read from the client's JSON to find the project; the answer
 * carries the name of the stored project. attachmentPath is the own video's path, else the one
 * set by the service.
 */
@Entity
@Table(name = "test_transactions", indexes =
        @Index(name = "test_transactions_project_name", columnList = "project_id, name"))
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestTransaction {

    /**
     * IDENTITY lets the database assign the id on insert, so it is null on a transaction posted
     * without one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Together with project_id, this column is indexed as test_transactions_project_name, which
     * serves lookups of a project's transactions by name.
     */
    private String name;
    private String appName;
    private String appVersion;
    /**
     * TIMESTAMP stores both the date and the time of day, not the date alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;
    /**
     * The device fields are stored exactly as the client sends them; nothing here checks or
     * normalizes them.
     */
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
     * The measures are wrapper types, so a value the client leaves out stays null in the row
     * instead of becoming 0.
     */
    private Double cpuAvg;
    private Double cpuMax;
    private Double memAvg;
    private Double memMax;
    private Double batteryAvg;
    private Double batteryMax;
    /**
     * Long holds byte totals beyond the int limit of about 2.1 billion.
     */
    private Long totalUploadedBytes;
    private Long totalDownloadedBytes;
    private Long duration;
    private Integer speedIndex;
    private Long videoStart;
    private Long videoEnd;
    private String userName;
    /**
     * A plain column, not a relation: nothing here links it to a test entity or makes sure that
     * test exists.
     */
    private Long testId;

    /**
     * Many transactions share one project through project_id. That column is also the first column
     * of the index on this table.
     */
    @ManyToOne
    @JoinColumn(name = "project_id")
    @JsonIgnore
    private Project project;

    // No foreign key: the service deletes a replaced video's row while the transaction still
    // points at it.
    @OneToOne
    @JoinColumn(name = "attachment_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonIgnore
    private Attachment attachment;

    /**
     * Not stored. It carries the project name read from posted JSON until a project entity is
     * linked.
     */
    @Transient
    private String projectName;

    /**
     * Not stored, and only read while no attachment is linked.
     */
    @Transient
    private String attachmentPath;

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

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Linking a project makes getProjectName return the project's stored name from then on.
     */
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Hidden from JSON. It returns null while no project is linked, for example on a transaction
     * that has just been parsed.
     */
    @JsonIgnore
    public Long getProjectId() {
        return project == null ? null : project.getId();
    }

    /**
     * If posted JSON has projectName "demo" and no project is linked yet, this returns "demo".
     * Once a project named "demo2" is linked, it returns "demo2", whatever the transient field
     * holds.
     */
    public String getProjectName() {
        return project == null ? projectName : project.getName();
    }

    /**
     * Only affects getProjectName while project is null. Setting it after a project is linked has
     * no visible effect.
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    /**
     * Replacing the attachment changes what getAttachmentId and getAttachmentPath return straight
     * away. The earlier attachment's row is not touched here.
     */
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    /**
     * Not ignored by Jackson, so the attachment id appears in JSON answers. On input there is no
     * setter for it, and ignoreUnknown drops the field.
     */
    public Long getAttachmentId() {
        return attachment == null ? null : attachment.getId();
    }

    /**
     * If an attachment with file path "v/1.mp4" is linked, this returns "v/1.mp4". Otherwise it
     * returns the transient value, which is null unless something set it.
     */
    public String getAttachmentPath() {
        return attachment == null ? attachmentPath : attachment.getFilePath();
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
