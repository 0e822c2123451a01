package com.prinorio.desktop.configuration;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Spring configuration of the desktop companion: every bean of com.prinorio.desktop, the task
 * scheduler of the refresh jobs, the cache of the AWS image list and the properties read by
 * the @Value fields. System properties (-D) take precedence over the property files.
 */
@Configuration
@ComponentScan("com.prinorio.desktop")
@EnableCaching
@PropertySource("classpath:application.properties")
@PropertySource(value = "classpath:git.properties", ignoreResourceNotFound = true)
public class ApplicationConfiguration {

    /**
     * Destroyed by RealLoadCompanionController.stop before the context is closed.
     */
    @Bean(name = "taskScheduler")
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(4);
        taskScheduler.setThreadNamePrefix("RealLoadCompanionTask-");
        return taskScheduler;
    }

    @Bean(name = "cacheManager")
    public CacheManager cacheManager() {
        return new ConcurrentMapCacheManager("awsimagelist");
    }
}
