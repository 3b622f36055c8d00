/*
 * Registers two in-memory cache managers with fixed cache names. @Primary makes the first one the
 * default for any cache annotation that names no manager.
 */
package com.torlelin.manager.config;

import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The "projects" and "projectKeys" caches, and the device logs' own cache manager.
 */
@Configuration
public class CacheConfig {

    @Bean
    @Primary
    public CacheManager cacheManager() {
        // Because the names are given here, this manager does not create caches on demand, so a
        // name that is not listed gets no cache.
        return new ConcurrentMapCacheManager("projects", "projectKeys");
    }

    @Bean
    public CacheManager deviceLogCacheManager() {
        // Code that caches under "deviceLogs" must name this manager, because the primary one has
        // no such cache.
        return new ConcurrentMapCacheManager("deviceLogs");
    }
}
