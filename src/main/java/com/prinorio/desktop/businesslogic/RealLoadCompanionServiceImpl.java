/*
 * Implements the service as a Spring bean that mostly forwards calls to injected collaborators.
 * Session element edits go to HttpSessionElementDao, and each edit returns the DAO's full list
 * afterwards. Settings go through ConfigurationDao, with SecurityHelper encrypting and decrypting
 * flagged values on the way in and out. AWS methods read the stored access key id and secret
 * through getSetting on each call and pass them to CloudClient. Portal methods likewise fetch the
 * portal URL and authentication token before calling GalnemexRestClient.
 */
package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.DelayTimeSessionElement;
import com.prinorio.desktop.dataaccess.ConfigurationDao;
import com.prinorio.desktop.dataaccess.HttpSessionElementDao;
import com.prinorio.desktop.entity.AWSImageElement;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.HttpSessionElement;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.Project;
import com.prinorio.desktop.entity.SettingsName;
import com.prinorio.desktop.utility.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.model.Ec2Exception;

@Service("realLoadCompanionService")
public class RealLoadCompanionServiceImpl implements RealLoadCompanionService {
    private static final Logger logger = LogManager.getLogger(RealLoadCompanionServiceImpl.class);

    /**
     * Held without injection; until setHttpSessionConverter runs it is null, and both load methods
     * fail with a NullPointerException.
     */
    private HttpSessionConverter httpSessionConverter;

    @Autowired
    @Qualifier("listImagesRestClient")
    private ListImagesRestClient listImagesRestClient;

    @Autowired
    @Qualifier("galnemexRestClient")
    private GalnemexRestClient galnemexRestClient;

    @Autowired
    @Qualifier("cloudClient")
    private CloudClient cloudClient;

    @Autowired
    @Qualifier("httpSessionElementDao")
    private HttpSessionElementDao httpSessionElementDao;

    @Autowired
    @Qualifier("securityHelper")
    private SecurityHelper securityHelper;

    @Autowired
    @Qualifier("configurationDao")
    private ConfigurationDao configurationDao;

    @Override
	public List<AbstractSessionElement> loadInputFile(File inputFile) {
        return httpSessionConverter.execute(inputFile);
    }

    @Override
	public List<AbstractSessionElement> loadRecordedElements(RecordedSession recordedSession) {
        return httpSessionConverter.execute(recordedSession);
    }

    @Override
	public List<AbstractSessionElement> deleteSelectedHttpSessionElements(List<HttpSessionElement> selectedHttpSessionElements) {
        // Deletes run on a parallel stream, so their order is not fixed, but forEach returns only
        // after every delete has finished, so findAll sees them all.
        selectedHttpSessionElements.parallelStream().forEach(element -> httpSessionElementDao.delete(element.getId()));

        return httpSessionElementDao.findAll();
    }

    @Override
	public void generateJsonOutputFile(File destinationDirectory) {
        Path destinationDirectoryPath = destinationDirectory.toPath();
        // The name uses the pattern uuuuMMdd_HHmmss, where HH counts hours 0 to 23, so a file
        // written at 00:05:09 has 000509 as its time part.
        Path destinationFilePath = Paths.get(destinationDirectoryPath.toAbsolutePath().toString(),
                "HttpSession_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss")) + ".json");

        try {
            // CREATE_NEW makes the write fail if the file exists; two exports into one folder
            // within the same second produce the same name, and the second ends in the IOException
            // branch.
            Files.writeString(destinationFilePath, httpSessionElementDao.exportToJson(), StandardOpenOption.CREATE_NEW);
            if (logger.isDebugEnabled()) {
                // Logs the directory, not the full file path.
                logger.debug(destinationDirectoryPath);
            }
        } catch (IOException e) {
            LogUtil.logAndRaiseRealLoadCompanionException("An error occurred while opening/writing/closing the output file", logger, e);
        }
    }

    @Override
	public List<AbstractSessionElement> addTimeDelayBeforeRow(String title, long delayTime, int randomDeviation, HttpSessionElement httpSessionElement) {
        // getPosition turns the element id into its index in the DAO's list; a negative value
        // means no element has that id and is reported through LogUtil.
        int position = httpSessionElementDao.getPosition(httpSessionElement.getId());
        if (position < 0) {
            LogUtil.logAndRaiseRealLoadCompanionException("No record found for the index of the selected row", logger);
        }

        AbstractSessionElement timeDelay = new DelayTimeSessionElement(title, delayTime, randomDeviation);
        // saveBefore here and saveAfter in addTimeDelayAfterRow take the same index, so the only
        // difference between the two methods is which side of the row the delay lands on.
        httpSessionElementDao.saveBefore(timeDelay, position);

        return httpSessionElementDao.findAll();
    }

    @Override
	public List<AbstractSessionElement> addTimeDelayAfterRow(String title, long delayTime, int randomDeviation, HttpSessionElement httpSessionElement) {
        int position = httpSessionElementDao.getPosition(httpSessionElement.getId());
        if (position < 0) {
            LogUtil.logAndRaiseRealLoadCompanionException("No record found for the index of the selected row", logger);
        }

        AbstractSessionElement timeDelay = new DelayTimeSessionElement(title, delayTime, randomDeviation);
        httpSessionElementDao.saveAfter(timeDelay, position);

        return httpSessionElementDao.findAll();
    }

    @Override
	public String getSetting(SettingsName key) {
        String value = configurationDao.getTextByName(key.name());
        // Values flagged by SettingsName.isToBeEncrypted are stored encrypted and are decrypted
        // here; null and blank values skip decryption and come back unchanged, matching
        // saveSetting, which never encrypts them.
        if (key.isToBeEncrypted() && value != null && !value.isBlank()) {
            value = securityHelper.decrypt(value);
        }
        return value;
    }

    @Override
	public double getUserApiRefreshInterval() {
        String userApiRefreshIntervalSetting = getSetting(SettingsName.USER_API_REFRESH_INTERVAL);
        // A missing or blank setting falls back to the enum default; a stored "2.5" returns 2.5,
        // while a non-numeric value makes parseDouble throw NumberFormatException.
        if (userApiRefreshIntervalSetting == null || userApiRefreshIntervalSetting.isBlank()) {
            userApiRefreshIntervalSetting = SettingsName.USER_API_REFRESH_INTERVAL.getDefaultValue();
        }

        return Double.parseDouble(userApiRefreshIntervalSetting);
    }

    @Override
	public double getAwsRefreshInterval() {
        // Same fallback and parsing as getUserApiRefreshInterval, applied to the AWS refresh
        // setting.
        String awsRefreshIntervalSetting = getSetting(SettingsName.AWS_REFRESH_INTERVAL);
        if (awsRefreshIntervalSetting == null || awsRefreshIntervalSetting.isBlank()) {
            awsRefreshIntervalSetting = SettingsName.AWS_REFRESH_INTERVAL.getDefaultValue();
        }

        return Double.parseDouble(awsRefreshIntervalSetting);
    }

    @Override
	public void saveSetting(SettingsName key, String value) {
        // Encrypts only flagged, non-blank values, so getSetting can tell a stored empty value
        // from ciphertext by its blankness.
        if (key.isToBeEncrypted() && value != null && !value.isBlank()) {
            value = securityHelper.encrypt(value);
        }
        configurationDao.saveText(key.name(), value);
    }

    @Override
	public List<Project> getProjectTree() {
        // Both portal settings are read on every call, so a newly saved URL or token takes effect
        // without a restart.
        return galnemexRestClient.getProjectTree(getSetting(SettingsName.PORTAL_URL), getSetting(SettingsName.AUTHENTICATION_TOKEN));
    }

    @Override
	@Cacheable("awsimagelist")
    public Set<AWSImageElement> getAwsAmis() {
        return listImagesRestClient.getAwsAmisSet();
    }

    @Override
	public String createAwsSecurityGroup(String region) {
        // Credentials are read from settings on every call, so each AWS method uses the last saved
        // key pair.
        String awsAccessKeyId = getSetting(SettingsName.AWS_ACCESS_KEY_ID);
        String awsSecretAccessKey = getSetting(SettingsName.AWS_SECRET_ACCESS_KEY);

        return cloudClient.createSecurityGroup(awsAccessKeyId, awsSecretAccessKey, region);
    }

    @Override
	public String startAwsInstance(AWSInstanceElement awsElement) {
        String awsAccessKeyId = getSetting(SettingsName.AWS_ACCESS_KEY_ID);
        String awsSecretAccessKey = getSetting(SettingsName.AWS_SECRET_ACCESS_KEY);

        return cloudClient.createEC2Instance(awsAccessKeyId, awsSecretAccessKey, awsElement);
    }

    @Override
	public void stopAwsInstance(String instanceId, String awsRegion) {
        String awsAccessKeyId = getSetting(SettingsName.AWS_ACCESS_KEY_ID);
        String awsSecretAccessKey = getSetting(SettingsName.AWS_SECRET_ACCESS_KEY);
        cloudClient.stopEC2Instance(awsAccessKeyId, awsSecretAccessKey, instanceId, awsRegion);
    }

    @Override
	public List<AWSInstanceElement> refreshAwsInstances() {
        String awsAccessKeyId = getSetting(SettingsName.AWS_ACCESS_KEY_ID);
        String awsSecretAccessKey = getSetting(SettingsName.AWS_SECRET_ACCESS_KEY);

        List<String> regionList = new ArrayList<>();
        String[] awsRegions = null;
        String commaSeparatedRegions = getSetting(SettingsName.AWS_REGIONS);
        // The region list is split on commas without trimming: "eu-west-1, us-east-1" yields
        // "eu-west-1" and " us-east-1" with its leading space. A null or blank setting gives no
        // regions and an empty result.
        if (commaSeparatedRegions != null && !commaSeparatedRegions.isBlank())
            awsRegions = commaSeparatedRegions.split(",");

        if (awsRegions != null) {
            for (String region : awsRegions) {
                regionList.add(region);
            }
        }

        List<AWSInstanceElement> instances = new ArrayList<AWSInstanceElement>();
        for (String region : regionList) {
            // A failing region is logged and skipped, so the list misses its instances.
            try {
                instances.addAll(cloudClient.describeEC2Instances(awsAccessKeyId, awsSecretAccessKey, region));
            } catch (Exception e) {
                logger.error("The instances of the region " + region + " could not be listed", e);
            }
        }

        return instances;
    }

    @Override
	public boolean testAwsCredential(String awsAccessKeyId, String awsSecretAccessKey, String region) {
        try {
            // Only an Ec2Exception with status 401 yields false; any other status from that
            // exception counts as success, and other exception types propagate to the caller.
            cloudClient.getDefaultVPC(awsAccessKeyId, awsSecretAccessKey, region);
        } catch (Ec2Exception e) {
            if(e.statusCode() == 401) {
                return false;
            }
        }

        return true;
    }

    @Override
	public void setHttpSessionConverter(HttpSessionConverter httpSessionConverter) {
        this.httpSessionConverter = httpSessionConverter;
    }

    public void createFile(int projectId, int resourceSetId, String fileName) {
        String fileContent = null;
        try {
            // The exported JSON is encoded as UTF-8 bytes and then as Base64, so the upload
            // carries it as plain ASCII text.
            fileContent = Base64.getEncoder().encodeToString(httpSessionElementDao.exportToJson().getBytes(StandardCharsets.UTF_8.toString()));
        } catch (UnsupportedEncodingException ex) {
            logger.error("An error occurs encoding to JSON string", ex);
        }

        // Nothing is sent when encoding failed, the name is null, or either id is zero or
        // negative; for example, projectId 0 returns without any call.
        if (fileContent != null && fileName != null && projectId > 0 && resourceSetId > 0) {
            galnemexRestClient.createFile(getSetting(SettingsName.PORTAL_URL), getSetting(SettingsName.AUTHENTICATION_TOKEN), projectId, resourceSetId, fileName, fileContent);
        }
    }

    public void testUserApiUrlAndCredential(String portalUrl, String authenticationToken) {
        // Uses the arguments directly instead of stored settings, so values can be checked before
        // saveSetting stores them.
        galnemexRestClient.testUrlAndCredential(portalUrl, authenticationToken);
    }

	@Override
	public List<MeasuringAgent> getMeasuringAgents() {
        return galnemexRestClient.getMeasuringAgents(getSetting(SettingsName.PORTAL_URL), getSetting(SettingsName.AUTHENTICATION_TOKEN));
	}

    public void registerMeasuringAgent(AWSInstanceElement ma) {
        // The agent is named from the instance id, so instance i-0abc becomes "AWS i-0abc"; port
        // 8080 and the true flag are fixed, and the agent secret comes from settings.
        galnemexRestClient.createMeasuringAgent(getSetting(SettingsName.PORTAL_URL), getSetting(SettingsName.AUTHENTICATION_TOKEN), "AWS " + ma.getInstanceId()
        		, ma.getInstancePublicIP(), 8080, true, getSetting(SettingsName.AGENT_SECRET));
    }

	@Override
	public void deleteMeasuringAgent(MeasuringAgent rowToBeDeleted) {
		// An agent without an id is ignored, and no request is made.
		if(rowToBeDeleted.getAgentId()!= null) {
			// agentId keeps 0 unless parsing succeeds; "42" becomes 42, while "abc" is reported
			// through LogUtil.
			long agentId = 0;
			try {
				agentId = Long.parseLong(rowToBeDeleted.getAgentId());
			}catch(NumberFormatException ne) {
				LogUtil.logAndRaiseRealLoadCompanionException("Agent ID is not number", logger);
			}
	        galnemexRestClient.deleteMeasuringAgent(getSetting(SettingsName.PORTAL_URL), getSetting(SettingsName.AUTHENTICATION_TOKEN), agentId);
		}
	}
}
