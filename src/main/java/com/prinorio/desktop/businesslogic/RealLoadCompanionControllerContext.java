/*
 * Spring component holding state shared across the desktop UI: references to the UI controllers,
 * the running application, the Spring context, the proxy recorder context, a log adapter, two log
 * buffers, and the two credential flags. Controllers are injected by bean name, while the
 * remaining references stay null until some caller sets them. ApiFlagMaintenanceTask writes the
 * credential flags, and other code can read them through the getters.
 */
package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.prinorio.desktop.presentation.AWSlaunchdialogController;
import com.prinorio.desktop.presentation.AboutController;
import com.prinorio.desktop.presentation.MainWindowController;
import com.prinorio.desktop.presentation.PreferencesController;
import com.prinorio.desktop.presentation.ResourceSetSelectorController;

import javafx.application.Application;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

@Component("realLoadCompanionControllerContext")
public class RealLoadCompanionControllerContext {

	/**
	 * Injected by bean name. The setter can later replace the injected instance.
	 */
	@Autowired
	@Qualifier("mainWindowController")
	private MainWindowController mainWindowController;

	@Autowired
	@Qualifier("preferencesController")
	private PreferencesController preferencesController;
	
	/**
	 * Has no setter, so only injection ever assigns this controller.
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
	 * These four stay null until a caller sets them after the component is built, so getters
	 * called before then return null.
	 */
	private Application application;
	private AnnotationConfigApplicationContext context;
	private ProxyRecorderContext proxyRecorderContext;
	private GalnemexLogAdapter galnemexLogAdapter;
	/**
	 * Created once with no setter. The getters hand out this same builder rather than a copy, so
	 * all appends go into one shared buffer.
	 */
	private StringBuilder logCache = new StringBuilder("");
	private StringBuilder aboutLogCache = new StringBuilder("");
	/**
	 * Both flags start false by Java default. Before the maintenance task's first run, "not yet
	 * checked" reads the same as "invalid".
	 */
	private boolean validAwsCredential;
	private boolean validUserApiCredential;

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

	public StringBuilder getLogCache() {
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

	/**
	 * Written by ApiFlagMaintenanceTask: true only when every configured region passes, false
	 * otherwise.
	 */
	public void setValidAwsCredential(boolean validAwsCredential) {
		this.validAwsCredential = validAwsCredential;
	}

	public boolean isValidUserApiCredential() {
		return validUserApiCredential;
	}

	/**
	 * Written by ApiFlagMaintenanceTask: true only when the user API test returns without an
	 * exception.
	 */
	public void setValidUserApiCredential(boolean validUserApiCredential) {
		this.validUserApiCredential = validUserApiCredential;
	}
	
}
