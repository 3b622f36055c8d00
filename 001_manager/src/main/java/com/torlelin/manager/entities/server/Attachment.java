/*
 * JPA entity for one stored file that belongs to a test within a project. Each row links to its
 * owning TestAttachments group and to its project, and a Type classifies the file. A null size
 * reads as 0 and is stored as 0 on the first insert. The unique indexes allow only one row per
 * file path and per (project_id, test_id, attachment_id).
 */
package com.torlelin.manager.entities.server;

import com.fasterxml.jackson.annotation.JsonBackReference;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Entity
@Table(name = "attachments", indexes = {
        @Index(name = "attachment_test_attachments_id", columnList = "test_attachments_id"),
        @Index(name = "attachment_file_path", columnList = "file_path", unique = true),
        @Index(name = "attachment_project_tests_id", columnList = "project_id, test_id, attachment_id", unique = true)
})
public class Attachment {

    // The database identity column assigns this id, so it stays null until the row is inserted.
    @Id
    @Column(name = "attachment_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Lazy many-to-one over the same test_attachments_id column that TestAttachments.attachments
    // joins on. JsonBackReference leaves this field out of JSON, which pairs with the
    // JsonManagedReference on that list.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "test_attachments_id")
    @JsonBackReference
    private TestAttachments testAttachments;

    // The unique file_path index means no two attachments can share a stored path.
    @Column(name = "file_path")
    private String filePath;

    @Column(name = "filename_to_open")
    private String filenameToOpen;

    // There is no @Enumerated here, so the code numbers in Type.value are not what this annotation
    // maps.
    @Column(name = "type")
    private Type type;

    @Column(name = "original_file_name")
    private String originalFileName;

    // No fetch type is given, so JPA's many-to-one default of eager loading applies.
    @ManyToOne
    @JoinColumn(name = "project_id")
    private Project project;

    @Column(name = "test_id")
    private Long testId;

    @Column(name = "size")
    private Long size;

    // Each constant has a numeric value, a lowercase label used for string lookup, and a
    // belongToTest flag. The flag is false only for DATA_ITEM, LOG_JSON and VIDEO.
    public enum Type {
        TEXT(0, "text", true),
        LOG(1, "log", true),
        STACKTRACE(2, "stacktrace", true),
        PDF(3, "pdf", true),
        ZIP(4, "zip", true),
        DATA_ITEM(5, "dataitem", false),
        LOG_JSON(6, "log_json", false),
        VIDEO(7, "video", false),
        UNKNOWN(100, "unknown", true);

        private final int value;
        /**
         * This field hides Enum.name() through getName(). LOG_JSON.getName() returns "log_json",
         * while name() still returns "LOG_JSON".
         */
        private final String name;
        private final boolean belongToTest;

        Type(int value, String name, boolean belongToTest) {
            this.value = value;
            this.name = name;
            this.belongToTest = belongToTest;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public boolean isBelongToTest() {
            return belongToTest;
        }

        /**
         * The match is exact and case-sensitive against the lowercase labels. "log" gives LOG, but
         * "LOG", null or any unmatched text falls through to UNKNOWN.
         */
        public static Type convertFromString(String typeStr) {
            for (Type type : Type.values()) {
                if (type.getName().equals(typeStr)) {
                    return type;
                }
            }
            return Type.UNKNOWN;
        }
    }

    public Attachment() {
    }

    // Leaves id and testAttachments unset. The id comes from the database on insert, and the group
    // link is attached later with setTestAttachments.
    public Attachment(Project project, Long testId, String filePath, String filenameToOpen, Type type, String originalFileName, Long size) {
        this.project = project;
        this.testId = testId;
        this.filePath = filePath;
        this.filenameToOpen = filenameToOpen;
        this.type = type;
        this.originalFileName = originalFileName;
        this.size = size;
    }

    public Long getId() {
        return id;
    }

    public TestAttachments getTestAttachments() {
        return testAttachments;
    }

    public void setTestAttachments(TestAttachments testAttachments) {
        this.testAttachments = testAttachments;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilenameToOpen() {
        return filenameToOpen;
    }

    public void setFilenameToOpen(String filenameToOpen) {
        this.filenameToOpen = filenameToOpen;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Reports a null size as 0 without changing the field.
    public Long getSize() {
        if (this.size == null) {
            return 0L;
        }
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    // Runs before the first insert and replaces a null size with 0, so the column never starts as
    // null.
    @PrePersist
    public void prePersist() {
        if (size == null) {
            this.size = 0L;
        }
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
