/*
 * JPA entity for a project, holding its name, its attachment quota (running total and maximum) and
 * two permission flags. The creation time is stamped automatically on insert. Equality and hashing
 * use only the database id. getTableName builds a per-project table name from that id.
 */
package com.torlelin.manager.entities.server;

import com.torlelin.manager.utils.PropertiesReader;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.annotations.ColumnDefault;

@Entity
@Table(name = "projects")
public class Project {

    @Id
    @Column(name = "project_id")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(name = "name", unique = true)
    private String name;

    /**
     * Running total of attachment sizes. The getter replaces a stored null with 0 and keeps it.
     */
    @Column(name = "attachments_current_total_size")
    private Long attachmentsCurrentTotalSize;

    @Column(name = "attachments_max_allowed_size_mb")
    private Long attachmentsMaxAllowedSize;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Column(name = "allow_new_keys_from_code")
    @ColumnDefault("true")
    private boolean allowNewKeysFromCode = true;

    @Column(name = "allow_user_delete_tests")
    @ColumnDefault("false")
    private boolean allowUsersDeteleTests = false;

    public Project() {
    }

    /**
     * Starts the total at 0 and reads the maximum from PropertiesReader. The no-arg constructor
     * leaves both fields null.
     */
    public Project(String name) {
        this.name = name;
        this.attachmentsCurrentTotalSize = 0L;
        this.attachmentsMaxAllowedSize = PropertiesReader.projectAttachmentsMaxSize;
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

    public Long getAttachmentsCurrentTotalSize() {
        if (attachmentsCurrentTotalSize == null) {
            attachmentsCurrentTotalSize = 0L;
        }
        return attachmentsCurrentTotalSize;
    }

    public void setAttachmentsCurrentTotalSize(Long attachmentsCurrentTotalSize) {
        this.attachmentsCurrentTotalSize = attachmentsCurrentTotalSize;
    }

    public Long getAttachmentsMaxAllowedSize() {
        return attachmentsMaxAllowedSize;
    }

    public void setAttachmentsMaxAllowedSize(Long attachmentsMaxAllowedSize) {
        this.attachmentsMaxAllowedSize = attachmentsMaxAllowedSize;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public boolean isAllowNewKeysFromCode() {
        return allowNewKeysFromCode;
    }

    public void setAllowNewKeysFromCode(boolean allowNewKeysFromCode) {
        this.allowNewKeysFromCode = allowNewKeysFromCode;
    }

    public boolean isAllowUsersDeteleTests() {
        return allowUsersDeteleTests;
    }

    public void setAllowUsersDeteleTests(boolean allowUsersDeteleTests) {
        this.allowUsersDeteleTests = allowUsersDeteleTests;
    }

    /**
     * Runs before every insert and overwrites created with the current time, so any value set
     * earlier is replaced.
     */
    @PrePersist
    public void prePersist() {
        this.created = new Date();
    }

    /**
     * Transient name derived from the id: id 42 gives "tests_42". Before an id is assigned it
     * gives "tests_null".
     */
    @Transient
    @JsonIgnore
    public String getTableName() {
        return "tests_" + this.id;
    }

    /**
     * Compares ids only. Two unsaved projects both have a null id and so are equal, and hashCode
     * changes once an id is assigned.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Project)) {
            return false;
        }
        return Objects.equals(this.id, ((Project) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
