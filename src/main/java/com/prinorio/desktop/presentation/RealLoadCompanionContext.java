/*
 * Holds state shared between the desktop application's controllers. That state is the controllers
 * injected by Spring, plus runtime objects stored through setters by callers: the Application, the
 * Spring context, the proxy recorder context and the log adapter. PreferencesController, for
 * example, reaches the main window's zone filter and the Application's host services through it.
 * It also keeps two log text caches, the AWS and user API credential validity flags, a
 * requests-recorded label and an Elastic IP address. Nothing here is computed: each getter returns
 * exactly what was injected or last set, and unset fields stay null or false.
 */
package com.prinorio.desktop.presentation;

import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.prinorio.desktop.businesslogic.GalnemexLogAdapter;

import javafx.application.Application;
import javafx.scene.control.Label;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.model.Address;

@Component("realLoadCompanionContext")
public class RealLoadCompanionContext {

	/**
	 * Injected by Spring but also replaceable through setMainWindowController, so the getter
	 * returns whichever object was set last.
	 */
	@Autowired
	@Qualifier("mainWindowController")
	private MainWindowController mainWindowController;

	/**
	 * PreferencesController in turn injects this context, so the two beans refer to each other
	 * through field injection.
	 */
	@Autowired
	@Qualifier("preferencesController")
	private PreferencesController preferencesController;

	/**
	 * Has a getter but no setter, so it stays the injected instance.
	 */
	@Autowired
	@Qualifier("aboutController")
	private AboutController aboutController;

	@Autowired
	@Qualifier("resourceSetSelectorController")
	private ResourceSetSelectorController resourceSetSelectorController;

	@Autowired
	@Qualifier("aWSlaunchdialogController")
	private AWSlaunchdialogController aWSlaunchdialogController;

	/**
	 * This field is separate from the injected mainWindowController. It is only filled by
	 * setRecordingMainWindowController, so the two getters can return different objects.
	 */
	private MainWindowController recordingMainWindowController;

	/**
	 * Null until setApplication runs; the help handlers in PreferencesController call
	 * getHostServices on it.
	 */
	private Application application;

	private AnnotationConfigApplicationContext context;

	private ProxyRecorderContext proxyRecorderContext;

	private GalnemexLogAdapter galnemexLogAdapter;

	/**
	 * The getters return these live buffers and there is no setter, so every caller appends to and
	 * reads the same text. StringBuffer is synchronized on each call, while StringBuilder is not.
	 */
	private StringBuffer logCache = new StringBuffer("");
	private StringBuilder aboutLogCache = new StringBuilder("");

	/**
	 * This flag and validUserApiCredential below are false until their setters run.
	 */
	private boolean validAwsCredential;

	private boolean validUserApiCredential;

	private Label requestsRecordedLabel;

	/**
	 * An AWS SDK EC2 Address model; null until setElasticIP runs.
	 */
	private Address elasticIP;

	public AnnotationConfigApplicationContext getContext() {
		return context;
	}

	public void setContext(AnnotationConfigApplicationContext context) {
		this.context = context;
	}

	public ProxyRecorderContext getProxyRecorderContext() {
		return proxyRecorderContext;
	}

	public void setProxyRecorderContext(ProxyRecorderContext proxyRecorderContext) {
		this.proxyRecorderContext = proxyRecorderContext;
	}

	public GalnemexLogAdapter getGalnemexLogAdapter() {
		return galnemexLogAdapter;
	}

	public void setGalnemexLogAdapter(GalnemexLogAdapter galnemexLogAdapter) {
		this.galnemexLogAdapter = galnemexLogAdapter;
	}

	public StringBuffer getLogCache() {
		return logCache;
	}

	public StringBuilder getAboutLogCache() {
		return aboutLogCache;
	}

	public MainWindowController getMainWindowController() {
		return mainWindowController;
	}


	public void setMainWindowController(MainWindowController mainWindowController) {
		this.mainWindowController = mainWindowController;
	}


	public PreferencesController getPreferencesController() {
		return preferencesController;
	}


	public void setPreferencesController(PreferencesController preferencesController) {
		this.preferencesController = preferencesController;
	}

	public ResourceSetSelectorController getResourceSetSelectorController() {
		return resourceSetSelectorController;
	}

	public void setResourceSetSelectorController(ResourceSetSelectorController resourceSetSelectorController) {
		this.resourceSetSelectorController = resourceSetSelectorController;
	}

	public AWSlaunchdialogController getaWSlaunchdialogController() {
		return aWSlaunchdialogController;
	}

	public void setaWSlaunchdialogController(AWSlaunchdialogController aWSlaunchdialogController) {
		this.aWSlaunchdialogController = aWSlaunchdialogController;
	}

	public AboutController getAboutController() {
		return aboutController;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public boolean isValidAwsCredential() {
		return validAwsCredential;
	}

	public void setValidAwsCredential(boolean validAwsCredential) {
		this.validAwsCredential = validAwsCredential;
	}

	public boolean isValidUserApiCredential() {
		return validUserApiCredential;
	}

	public void setValidUserApiCredential(boolean validUserApiCredential) {
		this.validUserApiCredential = validUserApiCredential;
	}

	public Label getRequestsRecordedLabel() {
		return requestsRecordedLabel;
	}

	public void setRequestsRecordedLabel(Label requestsRecordedLabel) {
		this.requestsRecordedLabel = requestsRecordedLabel;
	}

	public MainWindowController getRecordingMainWindowController() {
		return recordingMainWindowController;
	}

	public void setRecordingMainWindowController(MainWindowController recordingMainWindowController) {
		this.recordingMainWindowController = recordingMainWindowController;
	}

	public Address getElasticIP() {
		return elasticIP;
	}

	public void setElasticIP(Address elasticIP) {
		this.elasticIP = elasticIP;
	}
}
