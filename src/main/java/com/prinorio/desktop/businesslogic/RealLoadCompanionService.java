/*
 * Declares the desktop client's service operations: editing the list of recorded HTTP session
 * elements and exporting it as JSON, reading and storing named settings, managing AWS images,
 * security groups and EC2 instances, and calling the portal for projects, file uploads and
 * measuring agents. A caller must supply the converter through setHttpSessionConverter before
 * loading input files or recorded sessions.
 */
package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.prinorio.desktop.entity.AWSImageElement;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.HttpSessionElement;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.Project;
import com.prinorio.desktop.entity.SettingsName;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface RealLoadCompanionService {
    List<AbstractSessionElement> loadInputFile(File inputFile);

    List<AbstractSessionElement> loadRecordedElements(RecordedSession recordedSession);

    /**
     * Returns a list, like the two delay methods, so a caller can replace its view with what the
     * store holds after the change.
     */
    List<AbstractSessionElement> deleteSelectedHttpSessionElements(List<HttpSessionElement> selectedHttpSessionElements);

    void generateJsonOutputFile(File destinationFolder);

    List<AbstractSessionElement> addTimeDelayBeforeRow(String title, long delayTime, int randomDeviation, HttpSessionElement httpSessionElement);

    List<AbstractSessionElement> addTimeDelayAfterRow(String title, long delayTime, int randomDeviation, HttpSessionElement httpSessionElement);

    String getSetting(SettingsName settingsName);

    double getUserApiRefreshInterval();

    double getAwsRefreshInterval();

    void saveSetting(SettingsName settingsName, String text);

    Set<AWSImageElement> getAwsAmis();

    String createAwsSecurityGroup(String region);

    String startAwsInstance(AWSInstanceElement awsElement);

    void stopAwsInstance(String instanceId, String awsRegion);

    List<AWSInstanceElement> refreshAwsInstances();

    boolean testAwsCredential(String awsAccessKeyId, String awsSecretAccessKey, String region);

    void setHttpSessionConverter(HttpSessionConverter httpSessionConverter);

    List<Project> getProjectTree();

    void createFile(int projectId, int resourceSetId, String fileName);

	/**
	 * Takes the URL and credential as arguments, so values can be checked before saveSetting
	 * stores them.
	 */
	void testUserApiUrlAndCredential(String userApiTestUrl, String userApiCredential);


    public List<MeasuringAgent>  getMeasuringAgents();

    public void registerMeasuringAgent(AWSInstanceElement ma);

	public void deleteMeasuringAgent(MeasuringAgent rowToBeDeleted);
}
