package com.torlelin.manager.service.interfaces;

import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

public interface KeyService {

    /**
     * Interface fields are implicitly public static final, so this is a constant even without the
     * modifier; it is also the first entry of PROTECTED_KEYS.
     */
    public static String TEST_INSERT_DATE_KEY = "date";

    /**
     * List of available keyNames which must always exists.<br>
     * Do not mess with these keys.
     */
    public static final String[] PROTECTED_KEYS = {TEST_INSERT_DATE_KEY, "cause", "package", "device.name",
            "device.os", "device.serialNumber", "device.manufacture", "device.model", "device.version",
            "device.majorVersion", "device.screenSize", "browserName", "browserVersion", "os.name", "platform",
            "test.framework", "test.type", "user"};

    /**
     * Returns number of key columns.
     */
    public int getNumberOfKeys();

    /**
     * Returns map of field name (selected from db) to key name
     * Format of field name in table: key000, key001, ...
     */
    public Map<String, String> getFieldNamesToKeyNames(Project project);

    /**
     * Return the map of field name (selected db) to key name by projectName
     * Format of field name in table: key000, key001, ...
     */
    public Map<String, String> getFieldNamesToKeyNames(String projectName);

    public Map<String, String> getKeyNamesToFieldNames(Project project);

    public Map<String, String> getKeyNamesToFieldNames();

    /**
     * Returns min key index. Used for column selection (COALESCE (t.key000, 'default'))
     */
    public int getMinKeyIndex();

    /**
     * Returns max key index. Used for column selection (COALESCE (t.key016, 'default'))
     */
    public int getMaxKeyIndex();

    /**
     * Creates all protected keys.
     */
    public List<Key> createProtectedKeys(Project project);

    /**
     * Reads all project keys.
     */
    public List<Key> getProjectKeys(Project project);

    /**
     * Reads all project keys.
     */
    public List<Key> getProjectKeys();

    /**
     * Check if key exists, create if not.
     */
    public Key createKey(Project project, Map<String, Object> attributes);

    public Key createKey(Map<String, Object> attributes);

    /**
     * Delete custom key.
     */
    public void deleteKey(Project project, Long keyId);

    /**
     * Delete custom key.
     */
    public void deleteKey(Long keyId);

    /**
     * Find all key keyNames that do not exist for project
     */
    public List<Key> checkProjectKeys(Project project, Set<String> keyNames);

    /**
     * Find all key keyNames that do not exist
     */
    public List<Key> checkProjectKeys(Set<String> keyNames);

    public void updateProjectKeysUsage(Project project, Map<String, String> keyValues, int delta);

    public void updateProjectKeysUsage(Map<String, String> keyValues, int delta);

    public void evictProjectKeysFromCache(Project project);

    public void evictProjectKeysFromCache();

    /**
     * Handler for {@link KeysChangedEvent}. Called after the transaction that changed keys completes.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMPLETION, fallbackExecution = true)
    public void afterKeysChanged(KeysChangedEvent event);

    /**
     * Describes keys that were created or deleted in one project; it is the payload passed to
     * afterKeysChanged once the changing transaction completes.
     */
    public static class KeysChangedEvent {
        public enum Type {CREATE, DELETE}

        /**
         * The constructors that take no Type leave this default, so they always describe
         * creations.
         */
        private Type type = Type.CREATE;
        private long projectId;
        /**
         * Stored as passed in, without a copy; single-key constructors store an immutable
         * one-element list.
         */
        private List<Key> changedKeys;

        public KeysChangedEvent(Type type, long projectId, List<Key> changedKeys) {
            this.type = type;
            this.projectId = projectId;
            this.changedKeys = changedKeys;
        }

        /**
         * Type stays CREATE here.
         */
        public KeysChangedEvent(long projectId, List<Key> createdKeys) {
            this.projectId = projectId;
            this.changedKeys = createdKeys;
        }

        /**
         * Wraps the one key with Collections.singletonList, so getChangedKeys returns a list that
         * rejects add or remove.
         */
        public KeysChangedEvent(Type type, long projectId, Key changedKey) {
            this(type, projectId, Collections.singletonList(changedKey));
        }

        /**
         * Same as the list form with one key; type stays CREATE.
         */
        public KeysChangedEvent(long projectId, Key changedKey) {
            this(projectId, Collections.singletonList(changedKey));
        }

        public long getProjectId() {
            return projectId;
        }

        public Type getType() {
            return type;
        }

        public List<Key> getChangedKeys() {
            return changedKeys;
        }

    }
}
