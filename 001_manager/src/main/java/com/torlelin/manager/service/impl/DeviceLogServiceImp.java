/*
 * Loads a test's device-log records from its LOG_JSON attachments. Each attachment file under the
 * reports upload directory is read line by line, and each line is parsed as a JSON object into a
 * map. All maps are returned in one list, in attachment-id order. Results are cached per
 * (projectId, testId) in the deviceLogs cache unless empty, so a test with no readable records is
 * looked up again on the next call.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.repository.interfaces.AttachmentRepository;
import com.torlelin.manager.utils.PropertiesReader;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@CacheConfig(cacheManager = "deviceLogCacheManager", cacheNames = "deviceLogs")
public class DeviceLogServiceImp {

    private Logger logger = LoggerFactory.getLogger(DeviceLogServiceImp.class);

    @Autowired
    private AttachmentRepository attachmentRepository;

    /**
     * Shared type token so Jackson builds a Map<String, Object> for each line; a line holding
     * anything other than a JSON object fails parsing.
     */
    private final static TypeReference<Map<String, Object>> MAP_REF = new TypeReference<Map<String, Object>>(){};

    @SuppressWarnings("unchecked")
    @Cacheable(unless = "#result.isEmpty()")
    public List<Map<String, Object>> loadRecords(long projectId, long testId) {

        List<Attachment> attachments = attachmentRepository.findByProjectIdAndTestIdAndTypeOrderById(projectId, testId, Attachment.Type.LOG_JSON);
        if (attachments.isEmpty()) {
            logger.debug("loadRecords({}, {}) - no LOG_JSON attachment(s).", projectId , testId);
            return Collections.emptyList();
        }

        List<Map<String, Object>> result = new ArrayList<>();
        // A new ObjectMapper is built per call; this only happens on cache misses where
        // attachments exist.
        ObjectMapper objectMapper = new ObjectMapper();

        for (Attachment attachment : attachments) {
            // The stored file path is appended to the upload directory path by plain
            // concatenation, with no separator inserted between them.
            File file = new File(PropertiesReader.reportsUploadDirPath + attachment.getFilePath());
            // Missing or unreadable files are logged and skipped, and the remaining attachments
            // are still read.
            if (!file.canRead()) {
                logger.warn("loadRecords({}, {}) - unable to read \"{}\".", projectId , testId, file.getAbsolutePath());
                continue;
            }

            try (InputStream in = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    // Records from all files go into the same list, in file order and then line
                    // order. An empty line or malformed JSON throws, which ends reading of that
                    // file, while records already added stay in the result.
                    result.add(objectMapper.readValue(line, MAP_REF));
                }
            } catch (Exception e) {
                // Any failure is only logged. The partial result is still returned, and it is
                // cached if it is non-empty.
                logger.error("loadRecords({}, {}) - Error passing \"{}\": {}", projectId , testId, file.getAbsolutePath(), e);
            }
        }

        return result;
    }
}
