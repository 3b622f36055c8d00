/*
 * Plain value object for one test result, built from a column map or from raw fields.
 * statusStr2Code turns free-text status into one of four codes using configurable regexes. Those
 * codes index STATUS_NAMES and STATUS_COLORS, so the status-normalising constructor and setStatus
 * keep code, name and success consistent. fromMap takes the fixed columns out of the map, and its
 * two-argument overload turns the remaining columns into entries of the keys map.
 */
package com.torlelin.manager.entities.server;

import com.torlelin.manager.utils.PropertiesReader;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Test {
    /**
     * These codes are positions in STATUS_NAMES and STATUS_COLORS, so all three must keep the same
     * order.
     */
    public final static int STATUS_PASSED_CODE = 0;
    public final static int STATUS_FAILED_CODE = 1;
    public final static int STATUS_INCOMPLETE_CODE = 2;
    public final static int STATUS_SKIPPED_CODE = 3;
    public final static String[] STATUS_NAMES = new String[]{"Passed", "Failed", "Incomplete", "Skipped"};
    /**
     * The same four codes as text, in code order.
     */
    public final static List<String> STATUS_CODES_AS_STR_LIST = Arrays.asList("0", "1", "2", "3");
    /**
     * These color fields are not final. STATUS_COLORS keeps the objects captured at class
     * initialisation, so reassigning a field later does not change the array.
     */
    public static Color PASSED_COLOR = new Color(0x5BAD2F);
    public static Color FAILED_COLOR = new Color(0xF1524A);
    public static Color INCOMPLETE_COLOR = new Color(0x999999);
    public static Color SKIPPED_COLOR = new Color(0xCCCC00);
    public final static Color[] STATUS_COLORS = new Color[]{PASSED_COLOR, FAILED_COLOR, INCOMPLETE_COLOR, SKIPPED_COLOR};

    private Long id;
    private String name;
    private Date startTime;
    private Long duration;
    private String status;
    private Boolean success;
    private Date createTime;
    private int statusCode;
    private int attachmentCount;
    private String hasAttachment;
    private Long attachmentsSize;
    private Map<String, String> keys;

    /**
     * Tests the trimmed text against the passed, failed and skipped regexes in that order, and the
     * first match wins. Each regex is case-insensitive and must match the whole string. For
     * example, " PASSED " becomes "PASSED" and is checked against the passed regex first. Null,
     * empty or unmatched text gives the incomplete code. The patterns are compiled on every call.
     */
    public static int statusStr2Code(String statusStr) {
        if (StringUtils.isEmpty(statusStr)) {
            return STATUS_INCOMPLETE_CODE;
        }
        statusStr = statusStr.trim();
        if (Pattern.compile(PropertiesReader.passedRegex, Pattern.CASE_INSENSITIVE).matcher(statusStr).matches()) {
            return STATUS_PASSED_CODE;
        }
        if (Pattern.compile(PropertiesReader.failedRegex, Pattern.CASE_INSENSITIVE).matcher(statusStr).matches()) {
            return STATUS_FAILED_CODE;
        }
        if (Pattern.compile(PropertiesReader.skippedRegex, Pattern.CASE_INSENSITIVE).matcher(statusStr).matches()) {
            return STATUS_SKIPPED_CODE;
        } else {
            return STATUS_INCOMPLETE_CODE;
        }
    }

    /**
     * Removes each fixed column from the map it is given, so the map must be mutable and the
     * caller's map shrinks. A missing status_code or attachment_count gives a null Integer, which
     * fails with NullPointerException when unboxed to int. A value of the wrong type fails with
     * ClassCastException.
     */
    public static Test fromMap(Map<String, ?> row) {
        Test result = new Test(
                (Long) row.remove("test_id"),
                (String) row.remove("name"),
                (Date) row.remove("start_time"),
                (Long) row.remove("duration"),
                (String) row.remove("status"),
                (Integer) row.remove("status_code"),
                (Boolean) row.remove("success"),
                (Integer) row.remove("attachment_count"),
                (Long) row.remove("attachments_size"),
                (String) row.remove("has_attachment")
        );
        // Assigned after construction because no constructor takes a create time.
        result.createTime = (Date) row.remove("create_time");
        return result;
    }

    /**
     * The order of calls matters: the base overload strips the fixed columns first, so every entry
     * left is treated as a key column. Values are cast to String. Null or empty values are
     * skipped, and column names are translated through fieldNamesToKeyNames.
     */
    public static Test fromMap(Map<String, ?> row, Map<String, String> fieldNamesToKeyNames) {
        Test result = fromMap(row);
        row.entrySet().forEach(e -> {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            // A column missing from fieldNamesToKeyNames maps to a null key, and each later such
            // column overwrites that entry.
            result.getKeys().put(fieldNamesToKeyNames.get(e.getKey()), value);
        });
        return result;
    }

    /**
     * Stores status, code and success exactly as given without re-deriving them, so the caller
     * must keep them consistent. createTime and keys stay unset.
     */
    public Test(Long id, String name, Date startTime, Long duration, String status, int statusCode, Boolean success, int attachmentCount, Long attachmentSize, String hasAttachment) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
        this.status = status;
        this.statusCode = statusCode;
        this.success = success;
        this.attachmentCount = attachmentCount;
        this.attachmentsSize = attachmentSize;
        this.hasAttachment = hasAttachment;
    }

    /**
     * Normalises the status. Text that matches the passed regex gives code 0, status "Passed" and
     * success true. createTime is set to now.
     */
    public Test(String name, Date startTime, Long duration, String status) {
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
        this.statusCode = statusStr2Code(status);
        this.status = STATUS_NAMES[statusCode];
        this.success = statusCode == STATUS_PASSED_CODE;
        createTime = new Date();
    }

    /**
     * Stores the status text and success as given. statusCode keeps its default of 0, the passed
     * code, whatever the text says, and createTime stays null.
     */
    @Deprecated
    public Test(String name, Date startTime, Long duration, String status, Boolean success) {
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
        this.status = status;
        this.success = success;
    }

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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Does not store the given text. An empty string, for example, yields code 2, status
     * "Incomplete" and success false.
     */
    public void setStatus(String status) {
        this.statusCode = statusStr2Code(status);
        this.status = STATUS_NAMES[statusCode];
        this.success = statusCode == STATUS_PASSED_CODE;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public String getHasAttachment() {
        return hasAttachment;
    }

    /**
     * Replaces a null size with 0 and keeps it.
     */
    public Long getAttachmentsSize() {
        if (attachmentsSize == null) {
            attachmentsSize = 0L;
        }
        return attachmentsSize;
    }

    /**
     * Creates the map on first access so the fromMap overload can put entries straight into it.
     */
    public Map<String, String> getKeys() {
        if (keys == null) {
            keys = new HashMap<>();
        }
        return keys;
    }

    public void setKeys(Map<String, String> keys) {
        this.keys = keys;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
