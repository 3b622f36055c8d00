/*
 * One filter condition of a test view, stored in test_view_filter: a field or key, an operator
 * string of at most 15 characters, a value, and flags marking key-based and status filters. The
 * owning TestView writes the link column, and the boolean getters replace null with defaults so
 * callers always get a value. getDisplayValue builds a readable label for the condition,
 * translating status codes and operator symbols into names.
 */
package com.torlelin.manager.entities.server;

import com.torlelin.manager.entities.client.DataRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Entity
@Table(name = "test_view_filter")
public class TestViewFilterItem {

    private long id;
    private long testViewId;
    private String fieldOrKey;
    private String operator;
    private String value;
    private Boolean isByKey;
    private Boolean isStatus;
    private Boolean persisted;

    @Id
    @SequenceGenerator(name = "test_view_filter_seq", sequenceName = "test_view_filter_seq")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "test_view_filter_seq")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Read-only mirror of the link column: inserts and updates leave it out because the parent's
     * one-to-many join column fills it.
     */
    @Column(name = "test_view_id", nullable = false, insertable = false, updatable = false)
    public long getTestViewId() {
        return testViewId;
    }

    public void setTestViewId(long testViewId) {
        this.testViewId = testViewId;
    }

    /**
     * Exchanged in JSON under the name "property".
     */
    @JsonProperty("property")
    @Column(name = "field_or_key", nullable = false)
    public String getFieldOrKey() {
        return fieldOrKey;
    }

    public void setFieldOrKey(String fieldOrKey) {
        this.fieldOrKey = fieldOrKey;
    }

    @Column(nullable = false, length = 15)
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Looks the symbol up in DataRequest.FilterItem.OPERATOR_NAMES and falls back to the symbol
     * itself when it has no entry; a null operator gives null.
     */
    @Transient
    @JsonIgnore
    public String getOperatorName() {
        if (operator == null) {
            return null;
        }
        String result = DataRequest.FilterItem.OPERATOR_NAMES.get(operator);
        return Optional.ofNullable(result).orElse(operator);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null flag is replaced by false and kept in the field, so the stored column ends up false
     * rather than null.
     */
    @Column(name = "is_by_key")
    public Boolean getIsByKey() {
        if (isByKey == null) {
           isByKey = false;
        }
        return isByKey;
    }

    public void setIsByKey(Boolean isByKey) {
        this.isByKey = isByKey;
    }

    @Column(name = "is_status")
    public Boolean getIsStatus() {
        if (isStatus == null) {
           isStatus = false;
        }
        return isStatus;
    }

    public void setIsStatus(Boolean isStatus) {
        this.isStatus = isStatus;
    }

    /**
     * Not a column, so it is never saved; an item read back from the database reports true until
     * it is set.
     */
    @Transient
    public Boolean getPersisted() {
        if (persisted == null) {
           persisted = true;  // default when not set
        }
        return persisted;
    }

    public void setPersisted(Boolean persisted) {
        this.persisted = persisted;
    }

    @Transient
    @JsonIgnore
    public String getDisplayValue() {

        String fieldOrKey = this.fieldOrKey;
        String operator = this.operator;
        String value = this.value;

        // For a status filter the label always uses the word status, and the stored value must
        // appear in Test.STATUS_CODES_AS_STR_LIST; its index selects the matching entry of
        // Test.STATUS_NAMES. An unknown code throws IllegalStateException.
        if (getIsStatus()) {
            fieldOrKey = "status";
            int status = Test.STATUS_CODES_AS_STR_LIST.indexOf(value);
            if (status == -1) {
                throw new IllegalStateException("Invalid status_code");
            }
            value = Test.STATUS_NAMES[status];
        }
        // An empty operator stays empty, and any other is shown by name, so a null operator prints
        // as "null". For example, fieldOrKey duration, operator > and value 5 yield duration, then
        // the name for >, then (5).
        operator = "".equals(operator) ? "" : getOperatorName();

        return String.format("%s %s (%s)", fieldOrKey, operator, value);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }

}
