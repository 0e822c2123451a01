package com.prinorio.desktop.presentation;

import com.prinorio.desktop.businesslogic.IncorrectCredentialException;
import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.SettingsName;

import java.util.List;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Defines the scheduled jobs
 */
@Component("realLoadCompanionScheduledTasks")
public class RealLoadCompanionScheduledTasks {
    private static final Logger logger = LogManager.getLogger(RealLoadCompanionScheduledTasks.class);
    @Autowired
    @Qualifier("realLoadCompanionService")
    private RealLoadCompanionService realLoadCompanionService;
    @Autowired
    @Qualifier("realLoadCompanionContext")
    private RealLoadCompanionContext realLoadCompanionContext;

    /**
     * Runs on a scheduler thread, so the indicator and the table are changed on the JavaFX thread.
     * Only the progress indicator is null-checked and the table is used unconditionally. An
     * exception from the service propagates, and the indicator is turned off all the same.
     */
    public void refreshMeasuringAgents() {
        /*
         * turn on the progress indicator
         */
        if (realLoadCompanionContext.getMainWindowController().getPortalAgentsProgressIndicator() != null) {
            Platform.runLater(() -> realLoadCompanionContext.getMainWindowController().getPortalAgentsProgressIndicator().setVisible(true));
        }

        try {
            /*
             * get the measuring agents
             */
            List<MeasuringAgent> measuringAgents = realLoadCompanionService.getMeasuringAgents();
            if (logger.isDebugEnabled()) logger.debug("measuringAgents.size()=" + measuringAgents.size());
            // setAll replaces the whole content, so an empty list empties the table.
            Platform.runLater(() -> realLoadCompanionContext.getMainWindowController().getPortalAgentsTable().getItems().setAll(measuringAgents));
        } finally {
            /*
             * turn off the progress indicator
             */
            if (realLoadCompanionContext.getMainWindowController().getPortalAgentsProgressIndicator() != null) {
                Platform.runLater(() -> realLoadCompanionContext.getMainWindowController().getPortalAgentsProgressIndicator().setVisible(false));
            }
        }
    }


    /**
     * Same pattern as refreshMeasuringAgents: the controls are changed on the JavaFX thread, and an
     * exception from the service propagates after the indicator is turned off.
     */
    public void refreshAwsInstances() {
        /*
         * turn on the progress indicator
         */
        if (realLoadCompanionContext.getMainWindowController().getAwsProgressIndicator() != null) {
            Platform.runLater(() -> realLoadCompanionContext.getMainWindowController().getAwsProgressIndicator().setVisible(true));
        }

        try {
            /*
             * get aws instances and refresh the AWS instances table with the actual aws instance entities
             */
            List<AWSInstanceElement> awsInstances = realLoadCompanionService.refreshAwsInstances();
            if (logger.isDebugEnabled()) logger.debug("awsInstances.size()=" + awsInstances.size());
            Platform.runLater(() -> realLoadCompanionContext.getMainWindowController().getAwsInstancesTable().getItems().setAll(awsInstances));
        } finally {
            /*
             * turn off the progress indicator
             */
            if (realLoadCompanionContext.getMainWindowController().getAwsProgressIndicator() != null) {
                Platform.runLater(() -> realLoadCompanionContext.getMainWindowController().getAwsProgressIndicator().setVisible(false));
            }
        }
    }

    /**
     * The flag is set to true only if every configured region passes. The first failing region or
     * exception sets it to false and stops the loop.
     */
    public void checkAndSetAwsCredentialFlags() {
        String awsAccessKeyId = realLoadCompanionService.getSetting(SettingsName.AWS_ACCESS_KEY_ID);
        String awsSecretAccessKey = realLoadCompanionService.getSetting(SettingsName.AWS_SECRET_ACCESS_KEY);
        String commaSeparatedRegions = realLoadCompanionService.getSetting(SettingsName.AWS_REGIONS);
        String[] awsRegions = null;
        if (commaSeparatedRegions != null && !commaSeparatedRegions.isBlank()) {
            // Entries are used as split, without trimming, so "eu-west-1, us-east-1" checks
            // "eu-west-1" and " us-east-1". A trailing comma adds no entry.
            awsRegions = commaSeparatedRegions.split(",");
        }
        // The length check matters for input like ",", which is not blank but splits into an empty
        // array.
        if (awsRegions != null && awsRegions.length > 0) {
            for (String region : awsRegions) {
                boolean result = false;
                try {
                    result = realLoadCompanionService.testAwsCredential(awsAccessKeyId, awsSecretAccessKey, region);
                } catch (RuntimeException e) {
                    realLoadCompanionContext.setValidAwsCredential(false);
                    logger.error("An unexpected error occurs while testing AWS credential.", e);
                    return;
                }
                if (result == false) {
                    realLoadCompanionContext.setValidAwsCredential(false);
                    logger.error("Incorrect credential");
                    return;
                }
            }

            /*
             * all AWS API credentials are tested successfully
             */
            realLoadCompanionContext.setValidAwsCredential(true);
        } else {
            realLoadCompanionContext.setValidAwsCredential(false);
            logger.error("No AWS regions are configured.");
        }
    }

    /**
     * The flag becomes true only when the test call returns without throwing. Any runtime failure,
     * such as an unreachable portal, also sets it to false.
     */
    public void checkAndSetUserApiCredentialFlags() {
        String portalUrl = realLoadCompanionService.getSetting(SettingsName.PORTAL_URL);
        String authenticationToken = realLoadCompanionService.getSetting(SettingsName.AUTHENTICATION_TOKEN);
        try {
            realLoadCompanionService.testUserApiUrlAndCredential(portalUrl, authenticationToken);
            realLoadCompanionContext.setValidUserApiCredential(true);
        } catch (IncorrectCredentialException e) {
            realLoadCompanionContext.setValidUserApiCredential(false);
            logger.error("Incorrect credential");
        } catch (RuntimeException e) {
            realLoadCompanionContext.setValidUserApiCredential(false);
            logger.error("An unexpected error occurs while testing User API credential.");
        }

    }
}
