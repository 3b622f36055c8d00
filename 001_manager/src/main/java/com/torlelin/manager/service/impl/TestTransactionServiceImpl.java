/*
 * Manages the test transactions of a project: creating them after validation, reading one with its
 * video path, deleting one, attaching a video, listing names and running filtered or aggregated
 * queries. Single-item operations resolve the project and check the current user's access to it.
 * List queries are restricted to the user's selected project by adding a project.id filter. A
 * video path comes from the transaction's own attachment or, when reading, from the test the
 * transaction belongs to.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.entities.client.AggregatedDataRequest;
import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestDataItem;
import com.torlelin.manager.entities.server.TestTransaction;
import com.torlelin.manager.repository.AggregatedQuery;
import com.torlelin.manager.repository.PageableFromSkipLimit;
import com.torlelin.manager.repository.interfaces.AttachmentRepository;
import com.torlelin.manager.repository.interfaces.TestDataItemRepository;
import com.torlelin.manager.repository.interfaces.TestRepository;
import com.torlelin.manager.repository.interfaces.TestTransactionRepository;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestService;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityNotFoundException;
import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TestTransactionServiceImpl {
    private Logger logger = LoggerFactory.getLogger(TestTransactionServiceImpl.class);

    @Autowired
    private UserServiceImpl userService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private TestRepository testRepository;
    @Autowired
    private TestTransactionRepository testTransactionRepository;
    @Autowired
    private AttachmentRepository attachmentRepository;
    @Autowired
    private TestDataItemRepository testDataItemRepository;
    @Autowired
    private TestService testService;
    @Autowired
    private AggregatedQuery aggregatedQuery;

    /**
     * Returns the generated id; the project name is checked first, then access and existence, and
     * a test id, if given, must belong to that project.
     */
    public Long create(@Valid TestTransaction testTransaction) {
        String projectName = testTransaction.getProjectName();

        if (StringUtils.isEmpty(testTransaction.getProjectName())) {
            throw new IllegalArgumentException("Project name is required.");
        }
        userService.checkCurrentUserCanAccessProject(projectName);
        Project project = projectService.findByName(projectName);
        if (project == null) {
            throw new IllegalArgumentException(String.format("Project \"%s\"does not exists.", projectName));
        }

        // A client-supplied id is cleared so that save stores a new row instead of targeting an
        // existing transaction.
        if (testTransaction.getId() != null) {
            logger.warn("create(): ID {} received, ignored.", testTransaction.getId());
            testTransaction.setId(null);
        }

        if (testTransaction.getTestId() != null) {
            // The lookup result is unused; only the exception for a missing test matters, and it
            // is turned into an IllegalArgumentException.
            try {
                testRepository.getTestByProjectAndId(project, testTransaction.getTestId());
            } catch (IncorrectResultSizeDataAccessException e) {
                throw new IllegalArgumentException(String.format("Test id=%d does not exists.", testTransaction.getTestId()));
            }
        }

        testTransaction.setProject(project);

        TestTransaction newTestTransaction = testTransactionRepository.save(testTransaction);

        return newTestTransaction.getId();
    }

    /**
     * With setAttachmentPath, a transaction that has no attachment of its own but has a test id
     * borrows that test's video path. It uses the first VIDEO attachment by id, or else the first
     * VIDEO-channel data item that has an attachment id.
     */
    private TestTransaction getById(Long id, boolean setAttachmentPath) {

        TestTransaction result = testTransactionRepository.findOne(id);
        if (result == null) {
            throw new EntityNotFoundException(String.format("Test Transaction with id=%d does not exists.", id));
        }
        if (setAttachmentPath && result.getAttachment() == null && result.getTestId() != null) {
            Attachment attachment = null;
            List<Attachment> attachments = attachmentRepository
                    .findByProjectIdAndTestIdAndTypeOrderById(result.getProjectId(), result.getTestId(), Attachment.Type.VIDEO);
            if (attachments.isEmpty()) {
                List<TestDataItem> testDataItems = testDataItemRepository.findByProjectIdAndTestIdAndChannel(result.getProjectId(),
                        result.getTestId(), "VIDEO");
                if (testDataItems.size() > 1) {
                    logger.warn("getById({}): More than one test data items ({}) of channel VIDEO", result.getTestId(), testDataItems.size());
                }
                Long attachmentId = testDataItems.stream().filter(i -> i.getAttachmentId() != null).findFirst()
                        .map(TestDataItem::getAttachmentId).orElse(null);
                if (attachmentId != null) {
                    attachment = attachmentRepository.findOne(attachmentId);
                }
            } else {
                if (attachments.size() > 1) {
                    logger.warn("getById({}): More than one attachment ({}) of type:{} found", id, attachments.size(), Attachment.Type.VIDEO);
                }
                // With several candidates, the lowest id wins and the rest are only logged.
                attachment = attachments.get(0);
            }

            if (attachment != null) {
                result.setAttachmentPath(attachment.getFilePath());
            }
        }
        // The access check runs after the lookups, so a missing id gives EntityNotFoundException
        // even to a user without access to its project.
        userService.checkCurrentUserCanAccessProject(result.getProject());
        return result;
    }

    /**
     * Public reads always resolve the attachment path; delete and uploadVideo pass false because
     * they only change the entity.
     */
    public TestTransaction getById(Long id) {
        return getById(id, true);
    }

    @Transactional
    public void delete(Long id) {
        TestTransaction testTransaction = getById(id, false);
        // Deleting requires cloud admin or project admin rights, beyond the project access that
        // getById already checked.
        if (!userService.isCurrentUserCloudAdmin() && !userService.isCurrentUserProjectAdmin(testTransaction.getProject())) {
            throw new AccessDeniedException("You have no permission to delete test transactions in this project.");
        }
        // The owned attachment is removed through projectService before the transaction row,
        // within the same transaction.
        if (testTransaction.getAttachment() != null) {
            projectService.deleteAttachment(testTransaction.getProject(), testTransaction.getAttachment());
        }
        testTransactionRepository.delete(testTransaction);
    }

    @Transactional
    public String uploadVideo(Long id, MultipartFile file) throws IOException {
        TestTransaction testTransaction = getById(id, false);
        // An existing video is replaced: the old attachment is deleted before the new one is
        // attached and saved.
        if (testTransaction.getAttachment() != null) {
            logger.debug("uploadVideo(): Test transaction id:{} already owns an video (attachment.id:{}), deleting it.",
                    id, testTransaction.getAttachment().getId());
            projectService.deleteAttachment(testTransaction.getProject(), testTransaction.getAttachment());
        }

        Attachment attachment = testService.attachFile(testTransaction.getProject(), testTransaction.getTestId(),
                Attachment.Type.VIDEO.getName(), file, null);
        logger.debug("uploadVideo(): Attaching video (attachment.id:{}) to test transaction id:{}.",
                attachment.getId(), id);

        testTransaction.setAttachment(attachment);
        testTransactionRepository.save(testTransaction);
        return attachment.getFilePath();
    }

    public List<String> getTestTransactionNames(String containing, int skip, int limit) {
        Project project = userService.getCurrentUserSelectedProject();
        Pageable pageable = null;

        // A limit of 0 or less returns every matching name without paging; any positive limit
        // builds a PageableFromSkipLimit from skip and limit.
        if(limit > 0) {
            pageable = new PageableFromSkipLimit(skip, limit);
        }
        if (StringUtils.isNotBlank(containing)) {
            // The search text is lowercased and wrapped for a contains match, so Login becomes
            // %login%; blank text lists all names in the selected project.
            String like = "%" + containing.toLowerCase() + "%";
            if(pageable == null) {
                return testTransactionRepository.findDistinctNameByProjectAndNameLike(project, like);
            } else {
                return testTransactionRepository.findDistinctNameByProjectAndNameLike(project, like, pageable);
            }
        } else {
            if(pageable == null) {
                return testTransactionRepository.findDistinctNameByProject(project);
            } else {
                return testTransactionRepository.findDistinctNameByProject(project, pageable);
            }
        }
    }

    public DataResponse list(DataRequest request) {
        // The caller's filter list is extended in place with the selected project's id, so the
        // query is restricted to that project.
        request.getFilter().add(new DataRequest.FilterItem("project.id", "=", userService.getCurrentUserSelectedProject().getId()));
        return testTransactionRepository.findAll(request);
    }

    public DataResponse aggregated(AggregatedDataRequest request) {
        // Aggregations get the same project restriction before the query runs over
        // TestTransaction.
        request.getFilter().add(new DataRequest.FilterItem("project.id", "=", userService.getCurrentUserSelectedProject().getId()));
        return aggregatedQuery.getAsDataResponse(TestTransaction.class, request);
    }
}
