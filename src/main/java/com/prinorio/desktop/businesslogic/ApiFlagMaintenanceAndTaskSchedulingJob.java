/*
 * Runnable job that, on each run, re-checks the AWS and user API credential flags through the
 * scheduled-tasks object and then has the scheduler schedule its tasks, in that order.
 */
package com.prinorio.desktop.businesslogic;

import com.prinorio.desktop.presentation.RealLoadCompanionScheduledTasks;
import com.prinorio.desktop.presentation.RealLoadCompanionScheduler;

public class ApiFlagMaintenanceAndTaskSchedulingJob implements Runnable {

    private RealLoadCompanionScheduler realLoadCompanionScheduler;
    private RealLoadCompanionScheduledTasks realLoadCompanionScheduledTasks;

    public ApiFlagMaintenanceAndTaskSchedulingJob(
        RealLoadCompanionScheduler realLoadCompanionScheduler,
        RealLoadCompanionScheduledTasks realLoadCompanionScheduledTasks
    ){
        this.realLoadCompanionScheduler = realLoadCompanionScheduler;
        this.realLoadCompanionScheduledTasks = realLoadCompanionScheduledTasks;
    }
    @Override
    public void run() {
        this.realLoadCompanionScheduledTasks.checkAndSetAwsCredentialFlags();
        this.realLoadCompanionScheduledTasks.checkAndSetUserApiCredentialFlags();
        // Scheduling runs only after both flag checks return; an exception from either check ends
        // run before this line.
        this.realLoadCompanionScheduler.scheduleTasks();
    }
}
