/*
 * Runnable that refreshes the AWS and user API credential flags and then calls the scheduler's
 * scheduleTasks, in that order, so scheduling starts only after both flag checks have finished.
 */
package com.prinorio.desktop.presentation;

/**
 * Checks the AWS and user API credential flags, then schedules the tasks.
 */
public class ApiFlagMaintenanceAndTaskSchedulingJob implements Runnable {

    private RealLoadCompanionScheduler realLoadCompanionScheduler;
    private RealLoadCompanionScheduledTasks realLoadCompanionScheduledTasks;

    public ApiFlagMaintenanceAndTaskSchedulingJob(RealLoadCompanionScheduler realLoadCompanionScheduler, RealLoadCompanionScheduledTasks realLoadCompanionScheduledTasks) {
        this.realLoadCompanionScheduler = realLoadCompanionScheduler;
        this.realLoadCompanionScheduledTasks = realLoadCompanionScheduledTasks;
    }

    @Override
    public void run() {
        realLoadCompanionScheduledTasks.checkAndSetAwsCredentialFlags();
        realLoadCompanionScheduledTasks.checkAndSetUserApiCredentialFlags();
        realLoadCompanionScheduler.scheduleTasks();
    }
}
