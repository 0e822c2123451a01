/*
 * Checks the stored AWS and user API credentials and records the outcome of each as a boolean flag
 * on the shared controller context. Settings are read through the service, each credential is
 * tested through the service, and the result is written with the context's setters. run() does the
 * AWS check first and the user API check second. The two checks are independent, so an AWS failure
 * does not skip the user API test. On every path that ends normally, each check overwrites its
 * flag, so after a run both flags reflect the latest test.
 */
package com.prinorio.desktop.businesslogic;

import com.prinorio.desktop.entity.SettingsName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiFlagMaintenanceTask implements Runnable {

	private static final Logger logger = LogManager.getLogger(ApiFlagMaintenanceTask.class);
	private RealLoadCompanionControllerContext realLoadCompanionControllerContext;
	private RealLoadCompanionService realLoadCompanionService;

	public ApiFlagMaintenanceTask(RealLoadCompanionControllerContext realLoadCompanionControllerContext, RealLoadCompanionService realLoadCompanionService) {

		this.realLoadCompanionControllerContext = realLoadCompanionControllerContext;
		this.realLoadCompanionService = realLoadCompanionService;
	}

	@Override
	public void run() {

		// The AWS check returns early on failure, but only from its own method, so the user API
		// check below still runs.
		this.checkAndSetAwsCredentialFlags(realLoadCompanionService, realLoadCompanionControllerContext);
		this.checkAndSetUserApiCredentialFlags(realLoadCompanionService, realLoadCompanionControllerContext);
	}

	private void checkAndSetAwsCredentialFlags(RealLoadCompanionService realLoadCompanionService, RealLoadCompanionControllerContext realLoadCompanionControllerContext) {

		String awsAccessKeyId = realLoadCompanionService.getSetting(SettingsName.AWS_ACCESS_KEY_ID);
		String awsSecretAccessKey = realLoadCompanionService.getSetting(SettingsName.AWS_SECRET_ACCESS_KEY);

		String commaSeparatedRegions = realLoadCompanionService.getSetting(SettingsName.AWS_REGIONS);
		String awsRegions[] = null;
		if (commaSeparatedRegions != null && !commaSeparatedRegions.isBlank()) {
			// Parts are not trimmed, so "r1, r2" passes " r2" with a leading space as a region. A
			// value of "," splits to an empty array and falls through to the no-regions branch.
			awsRegions = commaSeparatedRegions.split(",");
		}
		if ((awsRegions != null) && awsRegions.length > 0) {

			// Every region must pass. For "r1,r2" where r1 passes and r2 fails, the flag ends
			// false, and true is set only after the loop finishes.
			for (String region : awsRegions) {

				boolean result = false;
				try {
					result = realLoadCompanionService.testAwsCredential(awsAccessKeyId, awsSecretAccessKey, region);
				} catch (RuntimeException e) {
					realLoadCompanionControllerContext.setValidAwsCredential(false);
					logger.error("An unexpected error occurs while testing AWS credential.");
					return;
				}
				if (!result) {
					realLoadCompanionControllerContext.setValidAwsCredential(false);
					logger.error("Incorrect credential");
					return;
				}
			}

			realLoadCompanionControllerContext.setValidAwsCredential(true);

		} else {
			realLoadCompanionControllerContext.setValidAwsCredential(false);
			logger.error("No AWS regions are configured.");
		}
	}

	private void checkAndSetUserApiCredentialFlags(RealLoadCompanionService realLoadCompanionService, RealLoadCompanionControllerContext realLoadCompanionControllerContext) {

		String portalUrl = realLoadCompanionService.getSetting(SettingsName.PORTAL_URL);
		String authenticationToken = realLoadCompanionService.getSetting(SettingsName.AUTHENTICATION_TOKEN);
		try {
			// Success is signalled by the call returning without an exception, and only then is
			// the flag set to true.
			realLoadCompanionService.testUserApiUrlAndCredential(portalUrl, authenticationToken);
			realLoadCompanionControllerContext.setValidUserApiCredential(true);
		} catch (IncorrectCredentialException e) {
			realLoadCompanionControllerContext.setValidUserApiCredential(false);
			logger.error("Incorrect credential");
		} catch (RuntimeException e) {
			realLoadCompanionControllerContext.setValidUserApiCredential(false);
			logger.error("An unexpected error occurs while testing User API credential.");
		}

	}
}
