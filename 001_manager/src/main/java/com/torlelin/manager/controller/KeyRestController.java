/*
 * Lists, creates and deletes keys by delegating to KeyService, which holds a cache of the
 * project's keys.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.service.interfaces.KeyService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/keys")
public class KeyRestController {

    @Autowired
    protected KeyService keyService;

    @RequestMapping(method = RequestMethod.GET)
    public List<Key> getKeys() {
        return keyService.getProjectKeys();
    }

    /**
     * The cache is evicted first, so this list is re-read by the service instead of being served
     * from the cache. The plain GET may return cached keys.
     */
    @RequestMapping(value = "/fresh", method = RequestMethod.GET)
    public List<Key> getFreshList() {
        keyService.evictProjectKeysFromCache();
        return keyService.getProjectKeys();
    }

    /**
     * The raw JSON object is passed as a map, and the service decides which fields it reads.
     */
    @RequestMapping(method = RequestMethod.POST)
    public Key create(@RequestBody Map<String, Object> values) {
        return keyService.createKey(values);
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public void delete(@PathVariable Long id) {
        keyService.deleteKey(id);
    }
}
