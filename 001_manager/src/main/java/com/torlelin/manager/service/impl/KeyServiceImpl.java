/*
 * Manages a project's keys, each holding a unique slot index from 0 to 999. Key lists are cached
 * per project id in projectKeys. Calls that rely on caching or eviction go through the self proxy,
 * because Spring's cache annotations do not apply to calls on this. Free indexes are kept per
 * project in a list built from the cached keys, and key creation takes indexes from its head under
 * a lock on that list. After saving or deleting, a KeysChangedEvent is published; afterKeysChanged
 * uses such events to drop a project's free-index list. Overloads without a project argument act
 * on the selected project.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestViewGenerals;
import com.torlelin.manager.repository.interfaces.KeyRepository;
import com.torlelin.manager.repository.interfaces.TestRepository;
import com.torlelin.manager.repository.interfaces.TestViewRepository;
import com.torlelin.manager.service.interfaces.KeyService;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("KeyService")
@CacheConfig(cacheNames = "projectKeys")
public class KeyServiceImpl implements KeyService {
	
	@Lazy @Autowired private KeyService self;

	@Lazy @Autowired private ProjectService projectService;

	@Autowired private KeyRepository keyRepository;
	@Autowired private TestViewRepository testViewRepository;
	@Lazy @Autowired private TestRepository testRepository;
	@Autowired private UserServiceImpl userService;
    @Autowired private ApplicationEventPublisher applicationEventPublisher;

    private static final int MIN_KEY_INDEX = 0;
    private static final int MAX_KEY_INDEX = 999;

    private final Logger log = LoggerFactory.getLogger(KeyService.class);

    @Override
    public int getNumberOfKeys() {
        // Slots 0..999 inclusive give 1000 keys.
        return MAX_KEY_INDEX + 1;
    }

    @Override
    public List<Key> getProjectKeys() {
        // Optional.get throws NoSuchElementException when no project is selected; this holds for
        // every overload here that reads the selected project.
        return self.getProjectKeys(projectService.getSelectedProject().get());
    }

    @Override
    public Map<String, String> getKeyNamesToFieldNames(Project project) {
        Map<String, String> result = new HashMap<>();

        // If two keys share a name, the one later in the list overwrites the earlier entry.
        self.getProjectKeys(project).forEach(k -> result.put(k.getName(), k.getTableFieldName()));

        return result;
    }

    @Override
    public Map<String, String> getFieldNamesToKeyNames(Project project) {
        Map<String, String> result = new HashMap<>();

        self.getProjectKeys(project).forEach(k -> result.put(k.getTableFieldName(), k.getName()));

        return result;
    }

    @Override
    public Map<String, String> getFieldNamesToKeyNames(String projectName) {
        // Calls the project overload directly on this, but that overload reads keys through self,
        // so the cache still applies.
        return getFieldNamesToKeyNames(projectService.findByName(projectName));
    }

    @Override
    public Map<String, String> getKeyNamesToFieldNames() {
        return getKeyNamesToFieldNames(projectService.getSelectedProject().get());
    }

    @Override
    public int getMinKeyIndex() {
        return MIN_KEY_INDEX;
    }

    @Override
    public int getMaxKeyIndex() {
        return MAX_KEY_INDEX;
    }

    /**
     * Lists free indexes in ascending order: everything below the lowest used index, the gaps
     * between used indexes plus everything above the highest. With used indexes 0, 1, 4 this gives
     * 2, 3, 5..999; with 2, 4 it gives 0, 1, 3, 5..999. With no keys it gives 0..999.
     */
    private List<Integer> createAvailableKeyIndexes(Project project) {
        List<Integer> result = new ArrayList<>();
        // Sorting by index is what lets the gaps be found in a single pass, whatever order the
        // keys come back in.
        List<Key> keys = self.getProjectKeys(project).stream()
                .sorted((k1, k2) -> k1.getIndex().compareTo(k2.getIndex()))
                .collect(Collectors.toList());

        Key prevKey = null;

        for (Key key : keys) {
            // Starts just after the previous key's index, or at 0 for the first key, and stops
            // before the current key, so each used index is skipped.
            for (int index = prevKey == null ? getMinKeyIndex() : prevKey.getIndex() + 1; index < key.getIndex(); index++) {
                result.add(index);
            }
            prevKey = key;
        }
        for (int index = prevKey == null ? getMinKeyIndex() : prevKey.getIndex() + 1; index <= getMaxKeyIndex(); index++) {
            result.add(index);
        }

        return result;
    }

    /**
     * Lists are built on demand and shared between callers, who lock on the list itself while
     * checking and removing from it. Adding keys only removes entries; the list is rebuilt only
     * after afterKeysChanged removes it from this map.
     */
    private volatile Map<Long, List<Integer>> availableKeyIndexesByProject = new ConcurrentHashMap<>();

    private List<Integer> getAvailableKeyIndexes(Project project) {
        // computeIfAbsent builds a project's list only while no entry exists. The list is a plain
        // ArrayList, and every removal in this class is made inside synchronized on it.
        return availableKeyIndexesByProject.computeIfAbsent(project.getId(), p -> createAvailableKeyIndexes(project));
    }

    private Key getKeyByName(Project project, String keyName) {
        // Names match case-insensitively, so an existing key Foo blocks creating foo.
        Optional<Key> result = self.getProjectKeys(project).stream().filter(k -> k.getName().equalsIgnoreCase(keyName)).findFirst();
        return result.orElse(null);
    }

    /**
     * A letter followed by up to 254 letters, digits, dots or underscores, giving 1 to 255
     * characters. Without the UNICODE_CHARACTER_CLASS flag, \p{Alpha} and \p{Alnum} match ASCII
     * only.
     */
    private static final String KEY_NAME_REGEX = "\\p{Alpha}[\\p{Alnum}\\._]{0,254}";

    private static final Pattern KEY_NAME_PATTERN = Pattern.compile(KEY_NAME_REGEX);

    /**
     * Eviction runs after the method returns normally, so the next read reloads the project's keys
     * with the new ones included.
     */
    @CacheEvict(key = "#project.id")
    @Override
    public List<Key> createProtectedKeys(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("Cannot create new protected keys, project is null");
        }

        // Reads the repository directly rather than through the cache.
        List<Key> projectCurrentKeys = keyRepository.findByProject(project);

        // PROTECTED_KEYS is inherited from the KeyService interface. Names are compared
        // case-sensitively here, unlike in isKeyProtected and getKeyByName.
        List<String> newKeyNames = Arrays.stream(PROTECTED_KEYS)
                .filter(keyName -> !projectCurrentKeys.stream().anyMatch(k -> keyName.equals(k.getName())))
                .collect(Collectors.toList());

        List<Key> newProtectedKeys = newKeyNames.stream()
                .map(keyName -> {
                    Key key = new Key();
                    key.setProject(project);
                    key.setName(keyName);
                    key.setProtected(true);
                    return key;
                }).collect(Collectors.toList());

        // Returning early skips building the free-index list when no protected key is missing.
        if (newProtectedKeys.isEmpty()) {
            return Collections.emptyList();
        }

        List<Integer> availableIndexes = getAvailableKeyIndexes(project);

        // All or nothing: with fewer free indexes than missing keys, none are assigned. Otherwise
        // each key takes the current lowest free index, in PROTECTED_KEYS order.
        synchronized (availableIndexes) {
            if (newProtectedKeys.size() > availableIndexes.size()) {
                String template = "\"Cannot add new keys: \"%s\", project ID:%d, maximum keys for table reached";
                throw new IllegalArgumentException(String.format(template, newKeyNames, project.getId()));
            }
            newProtectedKeys.forEach(k -> k.setIndex(availableIndexes.remove(0)));
        }

        // Saved without publishing a KeysChangedEvent, unlike createKey and checkProjectKeys.
        keyRepository.save(newProtectedKeys);

        return newProtectedKeys;
    }

    @Override
    @Cacheable(key = "#project.id")
    public List<Key> getProjectKeys(Project project) {
        return keyRepository.findByProject(project);
    }

    @CacheEvict(key = "#project.id")
    @Override
    public Key createKey(Project project, Map<String, Object> values) {

    	userService.checkCurrentUserIsCloudAdmin();

        // A missing name throws NullPointerException, and a non-String value throws
        // ClassCastException.
        String name = Objects.requireNonNull((String) values.get("name"));
        if (!KEY_NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid key name, valid chars are a-z, A-Z, 0-9, _, and . (dot).");
        }

        // Uniqueness is checked case-insensitively against the cached key list.
        if (getKeyByName(project, name) != null) {
            throw new EntityExistsException(String.format("Key named \"%s\" already exists for project ID: %d", name, project.getId()));
        }

        String type = (String) values.get("type");

        Key key = new Key();
        key.setProject(project);
        key.setName(name);
        if (type != null) {
            // valueOf throws IllegalArgumentException for a string that is not a Key.DataType
            // constant; with no type, the data type is left unset here.
            key.setDataType(Key.DataType.valueOf(type));
        }
        // Protection follows PROTECTED_KEYS ignoring case, so a key created by a protected name is
        // later refused by deleteKey.
        key.setProtected(isKeyProtected(name));

        List<Integer> availableKeyIndexes = getAvailableKeyIndexes(project);

        synchronized (availableKeyIndexes) {
            if (availableKeyIndexes.isEmpty()) {
                throw new IllegalArgumentException(String.format("Cannot add new key: \"%s\", project ID:%d, maximum keys for table reached", name, project.getId()));
            }
            // Takes the head of the list. For example, with free indexes [2, 3, 5, ...] the key
            // gets 2 and the list becomes [3, 5, ...]. The index leaves the list before the save
            // below runs.
            key.setIndex(availableKeyIndexes.remove(0));
        }

        key = keyRepository.save(key);

        // afterKeysChanged keeps the free-index list for events that carry keys, unless their type
        // is DELETE.
        applicationEventPublisher.publishEvent(new KeysChangedEvent(project.getId(), key));

        return key;
    }

    private boolean isKeyProtected(String name) {
        return Arrays.stream(PROTECTED_KEYS).anyMatch(k -> k.equalsIgnoreCase(name));
    }

    @Override
    public Key createKey(Map<String, Object> values) {
        // Goes through self so the eviction on the project overload takes effect.
        return self.createKey(projectService.getSelectedProject().get(), values);
    }

    @Transactional
    @CacheEvict(key = "#project.id")
    @Override
    public void deleteKey(Project project, Long keyId) {
    	
    	// The admin check runs before the key is looked up.
    	projectService.checkCurrentUserIsCloudAdmin();

        Key key = keyRepository.findByProjectAndId(project, keyId).orElseThrow(
        		() -> new EntityNotFoundException(String.format("key ID:%d not found in project ID:%d", keyId, project.getId())));

        String keyName = key.getName();

        // Protected keys are rejected before anything is deleted.
        if (key.isProtected()) {
            throw new DataIntegrityViolationException(String.format("Cannot delete key \"%s\" (ID:%d) because is marked as protected in project ID:%d", keyName, keyId, project.getId()));
        }

        // Test views that use the key's name are deleted first, then the key's stored test values
        // are cleared, then the key row is removed, all in one transaction.
        for (TestViewGenerals testView : testViewRepository.listUsesKeyName(project, keyName)) {
            log.info("TestView \"{}\" (ID:{}) of project \"{}\" (ID:{}) is been deleted because key \"{}\" (ID:{}) is about to be deleted",
                    testView.getName(), testView.getId(), project.getName(), project.getId(), key.getName(), key.getId());
            testViewRepository.delete(testView.getId());
        }

        testRepository.clearKeyValues(project, key);

        keyRepository.delete(keyId);

        // The DELETE event makes afterKeysChanged drop the free-index list, so this key's index
        // becomes available again on the next rebuild.
        applicationEventPublisher.publishEvent(new KeysChangedEvent(KeysChangedEvent.Type.DELETE, project.getId(), key));

        log.info("key deleted: {}", key);
    }

    @Override
    public void deleteKey(Long keyId) {
        self.deleteKey(projectService.getSelectedProject().get(), keyId);
    }

    /**
     * Evicts only when the returned list is non-empty, meaning at least one key was given an
     * index; #result can be read because eviction runs after the method returns.
     */
    @CacheEvict(key = "#project.id", condition = "!#result.isEmpty()")
    @Override
    public List<Key> checkProjectKeys(Project project, Set<String> keyNames) {

        userService.checkCurrentUserCanAccessProject(project);

        List<String> projectKeyNames = self.getProjectKeys(project).stream()
                .map(Key::getName)
                .collect(Collectors.toList());

        // remove existing keys
        List<String> newKeysNames = new ArrayList<>(keyNames).stream()
                .filter(k -> !projectKeyNames.contains(k))
                .collect(Collectors.toList());

        // Names are compared case-sensitively here, so a name that differs only in case from an
        // existing key counts as new.
        if (newKeysNames.isEmpty()) {
            return Collections.emptyList();
        }

        // When the project disallows new keys from code, nothing is saved; the names are logged
        // and an empty list is returned.
        if (!project.isAllowNewKeysFromCode()) {
            if (!newKeysNames.isEmpty()) {
                String msg = String.format("Cannot add new key(s) %s, project ID: %d, is configured with isAllowNewKeysFromCode = false", newKeysNames, project.getId());
                log.warn(msg);
            }
            return Collections.emptyList();
        }

        List<Key> newKeys = newKeysNames.stream()
                .map(name -> {
                    Key key = new Key();
                    key.setProject(project);
                    key.setName(name);
                    key.setProtected(isKeyProtected(name));
                    return key;
                }).collect(Collectors.toList());

        List<Integer> availableKeyIndexes = getAvailableKeyIndexes(project);

        List<Key> takeKeys;
        int takeCount;

        synchronized (availableKeyIndexes) {
            // Partial take: with 5 new names and 3 free indexes, the first 3 keys get indexes and
            // are saved, and the other 2 are only logged below.
            takeCount = Math.min(newKeys.size(), availableKeyIndexes.size());
            takeKeys = new ArrayList<>(newKeys.subList(0, takeCount));
            takeKeys.forEach(k -> k.setIndex(availableKeyIndexes.remove(0)));
            if (log.isTraceEnabled()) {
                List<Integer> indexes = takeKeys.stream()
                        .map(Key::getIndex)
                        .sorted()
                        .collect(Collectors.toList());
                log.trace("Taken indexes: {}", indexes);
            }
        }

        // Saved outside the lock; when takeCount is 0, an empty list is passed to save.
        keyRepository.save(takeKeys);

        if (newKeys.size() > takeCount) {
            String msg = String.format("Cannot add new key(s) %s, project ID:%d, maximum keys for table reached", newKeysNames.subList(takeCount, newKeys.size()), project.getId());
            log.warn(msg);
        }

        // If every index was already used, takeKeys is empty, and an event with no changed keys
        // makes afterKeysChanged drop and later rebuild the free-index list.
        applicationEventPublisher.publishEvent(new KeysChangedEvent(project.getId(), takeKeys));

        return takeKeys;
    }

    @Override
    public List<Key> checkProjectKeys(Set<String> keyNames) {
        return self.checkProjectKeys(projectService.getSelectedProject().get(), keyNames);
    }

    @Override
    public void updateProjectKeysUsage(Project project, Map<String, String> testValues, int delta) {
        List<String> keyNames = new ArrayList<>();
        testValues.forEach((k, v) -> {
            // Only keys with non-null, non-empty values are counted.
            if (v != null && !"".equals(v)) {
                keyNames.add(k);
            }
        });

        if (keyNames.isEmpty()) {
            return;
        }

        // Sorting gives the repository the same order for the same set of names.
        Collections.sort(keyNames);

        // The same delta is applied to every listed key name in one repository call.
        keyRepository.updateValueCount(project.getId(), keyNames, delta);
    }

    @Override
    public void updateProjectKeysUsage(Map<String, String> testValues, int delta) {
        updateProjectKeysUsage(projectService.getSelectedProject().get(), testValues, delta);
    }

    @CacheEvict(key = "#project.id")
    @Override
    public void evictProjectKeysFromCache(Project project) {}

    @Override
    public void evictProjectKeysFromCache() {
        // Must go through self, since a direct call would skip the eviction.
        self.evictProjectKeysFromCache(projectService.getSelectedProject().get());
    }


    @Override
    public void afterKeysChanged(KeysChangedEvent event) {
        // The free-index list is kept for events that carry changed keys and are not deletions,
        // because creation already removed their indexes from it.
        log.info("afterKeysChanged: {}", event.getChangedKeys());

        // The free-index list is dropped for events with no changed keys and after keys were
        // deleted, so their indexes are free again. It is then rebuilt from the keys on next use.
        if (event.getChangedKeys().isEmpty() || event.getType() == KeysChangedEvent.Type.DELETE) {
            availableKeyIndexesByProject.remove(event.getProjectId());
        }
    }

}
