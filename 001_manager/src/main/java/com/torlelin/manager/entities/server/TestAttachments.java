/*
 * JPA entity that groups the attachments of one test in one project, with at most one row per
 * (project_id, test_id). It owns its Attachment list through a one-to-many join on
 * test_attachments_id, loaded eagerly and with every cascade type. Saving or removing a group
 * therefore carries over to its attachments. The deprecated projectName copy is refreshed from the
 * project in the project-taking constructor and in setProject.
 */
package com.torlelin.manager.entities.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "test_attachments",
        indexes = {
                @Index(name = "test_attachments_project_test",
                        columnList = "project_id, test_id", unique = true)
        })
public class TestAttachments {

    @Id
    @Column(name = "test_attachments_id")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // Copy of the project's name, updated only when a non-null project is supplied.
    @Deprecated
    @Column(name = "project_name")
    private String projectName;

    @Column(name = "test_id")
    private Long testId;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "size")
    private Long size;

    // A nullable join, so a group can exist without a project, as the deprecated constructor
    // creates.
    @ManyToOne
    @JoinColumn(name = "project_id", nullable = true)
    @JsonIgnore
    private Project project;

    // Maps the same column as Attachment.testAttachments. CascadeType.ALL passes persist, merge
    // and remove on to each attachment, and EAGER loads the list with every group. Jackson writes
    // this list but leaves out each attachment's back reference.
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "test_attachments_id", referencedColumnName = "test_attachments_id")
    @JsonManagedReference
    private List<Attachment> attachments;

    public TestAttachments() {
    }

    // Leaves project null and sets only the name copy.
    @Deprecated
    public TestAttachments(String projectName, Long testId, Date createTime, Long size) {
        this.projectName = projectName;
        this.testId = testId;
        this.createTime = createTime;
        this.size = size;
    }

    public TestAttachments(Long testId, Date createTime, Long size, Project project) {
        this.testId = testId;
        this.createTime = createTime;
        this.size = size;
        this.project = project;
        if (project != null) {
            this.projectName = project.getName();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Deprecated
    public String getProjectName() {
        return projectName;
    }

    @Deprecated
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Project getProject() {
        return project;
    }

    // Passing null clears the project but keeps the previous projectName.
    public void setProject(Project project) {
        this.project = project;
        if (project != null) {
            projectName = project.getName();
        }
    }

    // Creates an empty list on first access so callers can add to it without a null check.
    public List<Attachment> getAttachments() {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    // Prints only the project's id rather than the whole project. Null numbers print as "null",
    // and each attachment is rendered with its own toString.
    @Override
    public String toString() {
        return String.format("TestAttachments{id=%d, testId=%d, projectId=%d, projectName='%s', createTime=%s, size=%d, attachments=%s}",
                id, testId, project == null ? null : project.getId(), projectName, createTime, size, attachments);
    }
}
