/*
 * Runs refresh work for measuring agents and AWS instances on the shared Spring TaskScheduler,
 * either repeatedly at intervals read from RealLoadCompanionService or once on demand. Every task
 * delegates to RealLoadCompanionScheduledTasks, and the refresh tasks first ask
 * RealLoadCompanionContext whether the matching credentials are valid. Callers invoke
 * scheduleTasks to set up the recurring jobs, while the execute methods queue a single immediate
 * run off the calling thread.
 */
package com.prinorio.desktop.presentation;

import com.prinorio.desktop.businesslogic.RealLoadCompanionService;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component("realLoadCompanionScheduler")
public class RealLoadCompanionScheduler {

    private static final Logger logger = LogManager.getLogger(RealLoadCompanionScheduler.class);

    @Autowired
    @Qualifier("realLoadCompanionScheduledTasks")
    private RealLoadCompanionScheduledTasks realLoadCompanionScheduledTasks;

    @Autowired
    @Qualifier("realLoadCompanionService")
    private RealLoadCompanionService realLoadCompanionService;

    @Autowired
    @Qualifier("realLoadCompanionContext")
    private RealLoadCompanionContext realLoadCompanionContext;

    @Autowired
    @Qualifier("taskScheduler")
    private TaskScheduler taskScheduler;

    /**
     * Registers up to two recurring jobs. An interval of 60 seconds or less, including zero or a
     * negative value, registers no job for that kind, and each further call registers the jobs
     * again.
     */
    public void scheduleTasks() {

        double userApiRefreshInterval = realLoadCompanionService.getUserApiRefreshInterval();
        if (userApiRefreshInterval > 60.0) {
            // The interval is in seconds and the cast drops the fraction before multiplying, so
            // 90.7 becomes 90 and then 90000 ms.
            long userApiRefreshIntervalInMilliSecond = (long) (userApiRefreshInterval) * 1000;
            // A fixed delay counts from the end of one run to the start of the next, so a slow
            // refresh never overlaps itself; with no start time given, the first run is due right
            // away.
            taskScheduler.scheduleWithFixedDelay(() -> {
                // Credentials are checked on every run rather than at scheduling time, so the job
                // stays registered and starts doing work once valid credentials appear.
                if (realLoadCompanionContext.isValidUserApiCredential()) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("The refreshMeasuringAgents scheduled task started");
                    }

                    realLoadCompanionScheduledTasks.refreshMeasuringAgents();

                    if (logger.isDebugEnabled()) {
                        logger.debug("The refreshMeasuringAgents scheduled task ended");
                    }
                }
            }, userApiRefreshIntervalInMilliSecond);
        }

        double awsRefreshInterval = realLoadCompanionService.getAwsRefreshInterval();
        if (awsRefreshInterval > 60.0) {
            long awsRefreshIntervalInMilliSecond = (long) (awsRefreshInterval) * 1000;
            taskScheduler.scheduleWithFixedDelay(() -> {
                if (realLoadCompanionContext.isValidAwsCredential()) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("The refreshAwsInstances scheduled task started");
                    }

                    realLoadCompanionScheduledTasks.refreshAwsInstances();

                    if (logger.isDebugEnabled()) {
                        logger.debug("The refreshAwsInstances scheduled task ended");
                    }
                }
            }, awsRefreshIntervalInMilliSecond);
        }
    }

    public void executeRefreshMeasuringAgentsTaskAsync() {

        // Here the credential check happens on the caller's thread at call time, and if it fails
        // nothing is queued.
        if (realLoadCompanionContext.isValidUserApiCredential()) {
            // A start time of now queues one run as soon as a scheduler thread is free, so the
            // caller returns without waiting for the refresh.
            taskScheduler.schedule(() -> {

                if (logger.isDebugEnabled()) {
                    logger.debug("The refreshMeasuringAgents immediate task started");
                }

                realLoadCompanionScheduledTasks.refreshMeasuringAgents();

                if (logger.isDebugEnabled()) {
                    logger.debug("The refreshMeasuringAgents immediate task ended");
                }
            }, new Date());
        }
    }

    public void executeRefreshAwsInstancesTaskAsync() {

        if (realLoadCompanionContext.isValidAwsCredential()) {
            taskScheduler.schedule(() -> {

                if (logger.isDebugEnabled()) {
                    logger.debug("The refreshAwsInstances immediate task started");
                }

                realLoadCompanionScheduledTasks.refreshAwsInstances();

                if (logger.isDebugEnabled()) {
                    logger.debug("The refreshAwsInstances immediate task ended");
                }
            }, new Date());
        }
    }

    public void executeCheckAndSetUserApiCredentialFlagsAsync() {
        // Unlike the refresh methods, this queues its run with no credential check.
        taskScheduler.schedule(() -> {

            if (logger.isDebugEnabled()) {
                logger.debug("The checkAndSetUserApiCredentialFlags task started");
            }

            realLoadCompanionScheduledTasks.checkAndSetUserApiCredentialFlags();

            if (logger.isDebugEnabled()) {
                logger.debug("The checkAndSetUserApiCredentialFlags task ended");
            }
        }, new Date());
    }

    public void executeCheckAndSetAwsCredentialFlagsAsync() {
        taskScheduler.schedule(() -> {

            if (logger.isDebugEnabled()) {
                logger.debug("The checkAndSetAwsCredentialFlags task started");
            }

            realLoadCompanionScheduledTasks.checkAndSetAwsCredentialFlags();

            if (logger.isDebugEnabled()) {
                logger.debug("The checkAndSetAwsCredentialFlags task ended");
            }
        }, new Date());
    }
}
