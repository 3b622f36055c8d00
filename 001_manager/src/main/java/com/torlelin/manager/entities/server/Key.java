/*
 * JPA entity for a named key defined within one project and stored in mkeys, where a name must be
 * unique per project. All mapping annotations sit on the getters, so JPA reads and writes state
 * through the getters and setters. Each key carries a numeric index, from which getTableFieldName
 * derives a field name, plus a value count and a last-usage time.
 */
package com.torlelin.manager.entities.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.annotations.ColumnDefault;

@Entity
@Table(name = "mkeys", uniqueConstraints = {
        @UniqueConstraint(name = "mkeys_project_name_uk", columnNames = {"project_id", "name"})
})
public class Key {
    // These fields carry no mapping, because @Id on getId puts the entity in property access. New
    // mapping annotations belong on the getters.
    private Long id;
    private String name;
    private Integer index;
    private Project project;

    public enum DataType {
        STRING
    }

    // Starts as STRING before any setter runs, matching the column default.
    private DataType dataType = DataType.STRING;
    // The trailing underscore is there because protected is a Java keyword. In JSON the getter
    // annotation exposes it as "protected".
    private boolean protected_;
    private int valueCount;
    private Date lastUsage;

    public Key() {
    }

    @Deprecated
    public Key(String name, Integer index, Project project) {
        this.name = name;
        this.index = index;
        this.project = project;
    }

    @Id
    @Column(name = "key_id")
    @GeneratedValue(strategy = GenerationType.AUTO)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // The index is persisted in the column named "number".
    @Column(name = "number")
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    // JsonIgnore keeps the owning project out of the key's JSON form.
    @ManyToOne
    @JoinColumn(name = "project_id", nullable = false)
    @JsonIgnore
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Enumerated(EnumType.STRING)
    @Column(name = "data_type", length = 10, nullable = false)
    @ColumnDefault(value = "'STRING'")
    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Column(name = "is_protected")
    @JsonProperty("protected")
    @ColumnDefault(value = "false")
    public boolean isProtected() {
        return protected_;
    }

    public void setProtected(boolean protected_) {
        this.protected_ = protected_;
    }

    @Column(name = "value_count")
    @ColumnDefault(value = "0")
    public int getValueCount() {
        return valueCount;
    }

    public void setValueCount(int valueCount) {
        this.valueCount = valueCount;
    }

    // Adds delta to the count. A negative delta lowers it, and nothing keeps the result at or
    // above zero.
    public void incValueCount(int delta) {
        valueCount += delta;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_usage")
    public Date getLastUsage() {
        return lastUsage;
    }

    public void setLastUsage(Date lastUsage) {
        this.lastUsage = lastUsage;
    }

    // Transient, so this is not a column. The index is zero-padded to at least three digits: 7
    // becomes "key007" and 1234 becomes "key1234". A null index yields "keynull".
    @Transient
    @JsonIgnore
    public String getTableFieldName() {
        return String.format("key%03d", index);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
