/*
 * Persistent JPA entity for a saved, named test view belonging to one project. It stores the sort
 * key and direction, up to two grouping keys, a search string, a list of filter items and a list
 * of key names. Mapping annotations sit on the getters, so JPA reads and writes state through
 * them, and the defaulting getters (sort direction, empty lists) shape what gets stored. Filter
 * items are owned by the view and are saved, updated and deleted with it. Before the first insert
 * the creator is taken from the current security context, and views can also be built from JSON
 * text.
 */
package com.torlelin.manager.entities.server;

import com.torlelin.manager.config.security.ManagerAuthentication;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A project cannot hold two views with the same name, because the unique index on project_id and
 * name makes the database reject the second insert. The TestView.all graph lets a query load the
 * lazy filter list together with the view.
 */
@Entity
@Table(name = "test_views", indexes =
        @Index(name = "test_views_by_name", columnList = "project_id, name", unique = true))
@NamedEntityGraph(name = "TestView.all", attributeNodes = {@NamedAttributeNode("filter")})
public class TestView {

    private long id;
    private Project project;
    private String name;
    private String byKey;
    private String byKeyValue;
    private Boolean byKeyDesc;
    private String groupByKey1;
    private String groupByKey2;
    private String searchValue;
    private List<TestViewFilterItem> filter;
    private List<String> keys;
    private String createdBy;
    private Boolean showInDashboard;

    // Ids come from the database sequence test_view_seq; a new, unsaved view has id 0.
    @Id
    @SequenceGenerator(name = "test_view_seq", sequenceName = "test_view_seq")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "test_view_seq")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Every view must have a project. The reference is left out of JSON in both directions, so
    // fromString never sets it and the caller must assign it before saving.
    @ManyToOne
    @JoinColumn(name = "project_id", nullable = false)
    @JsonIgnore
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Column(nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "by_key")
    public String getByKey() {
        return byKey;
    }

    public void setByKey(String byKey) {
        this.byKey = byKey;
    }

    @Column(name = "by_key_value")
    public String getByKeyValue() {
        return byKeyValue;
    }

    public void setByKeyValue(String byKeyValue) {
        this.byKeyValue = byKeyValue;
    }

    // With property access this computed value is what gets written, so an unset direction is
    // stored as true for byKey "date" and false otherwise. For example, byKey "name" gives false,
    // and a null byKey also gives false.
    @Column(name = "by_key_desc")
    public Boolean getByKeyDesc() {
        if (byKeyDesc == null) { // when unset, sorting by "date" defaults to descending
            return "date".equals(byKey);
        }
        return byKeyDesc;
    }

    public void setByKeyDesc(Boolean byKeyDesc) {
        this.byKeyDesc = byKeyDesc;
    }

    @Column(name = "group_by_key_1")
    public String getGroupByKey1() {
        return groupByKey1;
    }

    public void setGroupByKey1(String groupByKey1) {
        this.groupByKey1 = groupByKey1;
    }

    @Column(name = "group_by_key_2")
    public String getGroupByKey2() {
        return groupByKey2;
    }

    public void setGroupByKey2(String groupByKey2) {
        this.groupByKey2 = groupByKey2;
    }

    @Column(name = "search_value")
    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    // The join column lives on the filter table, so each item carries a test_view_id pointing back
    // here. All operations cascade, and an item removed from this list is deleted from the
    // database. The list is created on first access so callers can add items without a null check.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "test_view_id", referencedColumnName = "id", nullable = false)
    public List<TestViewFilterItem> getFilter() {
        if (filter == null) {
            filter = new ArrayList<>();
        }
        return filter;
    }

    public void setFilter(List<TestViewFilterItem> filter) {
        this.filter = filter;
    }

    // Key names are stored as plain strings in the separate table test_view_keys, one row per
    // entry in column key_, and are loaded lazily.
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name="test_view_keys", joinColumns = @JoinColumn(name="test_view_id"))
    @Column(name = "key_")
    public List<String> getKeys() {
        if (keys == null) {
            keys = new ArrayList<>();
        }
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    @Column(name = "created_by")
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Column(name = "show_in_dashboard")
    public Boolean getShowInDashboard() {
        return showInDashboard;
    }

    public void setShowInDashboard(Boolean showInDashboard) {
        this.showInDashboard = showInDashboard;
    }

    // Runs before the first insert only, not on later updates. Only a ManagerAuthentication
    // supplies a username; with no authentication or another kind, createdBy keeps whatever value
    // it already had.
    @PrePersist
    public void prePersist() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof ManagerAuthentication) {
            createdBy = ((ManagerAuthentication)authentication).getUsername();
        }
    }

    // Parses a JSON object into a new view, skipping properties this class does not know instead
    // of failing. Malformed JSON surfaces as IOException.
    public static TestView fromString(String value) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.readValue(value, TestView.class);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }

}
