package com.prinorio.desktop.presentation;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;

@Controller("aboutController")
public class AboutController {

    @Autowired
    @Qualifier("realLoadCompanionContext")
    private RealLoadCompanionContext realLoadCompanionContext;

    @FXML
    private Label versionLabel;

    @FXML
    private Label buildLabel;

    @FXML
    private Label timeLabel;

    @FXML
    private Button closeButton;

    @FXML
    private TextArea applicationLogTextArea;

    @FXML
    private ComboBox logLevelFilter;

    @FXML
    private Hyperlink emailLink;

    @Value("${git.commit.id}")
    private String gitCommitId;

    @Value("${git.commit.committer.time}")
    private String gitCommitCommitterTime;

    /**
     * Closes the About window.
     */
    @FXML
    public void close() {
        closeButton.getScene().getWindow().hide();
    }

    /**
     * Retrieves the log from cache and puts it to Text Area On about screen.
     */
    @FXML
    public void refreshLog() {
        // Replaces the whole text with the cache's current contents on each refresh.
        applicationLogTextArea.setText(realLoadCompanionContext.getAboutLogCache().toString());
    }

    /**
     * Opens a support e-mail with predefined subject and body parts in the mail client.
     */
    @FXML
    public void sendEmail() {
        // %0A is a URL-encoded line feed, so version and build ID land on separate lines, and %20 a
        // space, which a URI may not hold as it is. The version is fixed text, while the build ID
        // comes from the git.commit.id property.
        String emailBody = "?subject=" + "Desktop%20Companion%20Support" + "&body=" + "Version:%200.23" + "%0ABuild%20ID:" + gitCommitId + "%0A";
        // Hands the mailto URI to the platform's default mail handler.
        realLoadCompanionContext.getApplication().getHostServices().showDocument("mailto:" + emailLink.getText() + emailBody);
    }

    /**
     * Runtime adjusting of the application's console logs level in real time even without restarts!
     */
    @FXML
    public void setRealtimeMessagesConsoleLogLevel() {
        // Level.getLevel returns null for a name that is not a defined Log4j level.
        String logLevel = (String) logLevelFilter.getSelectionModel().getSelectedItem();
        // The cast needs log4j-core as the logging implementation.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(getClass().getClassLoader(), false);
        Configuration config = ctx.getConfiguration();
        // If no config exists under exactly this name, Log4j returns the nearest ancestor's
        // config, and the level change applies there.
        LoggerConfig loggerConfig = config.getLoggerConfig("com.prinorio.desktop");
        loggerConfig.setLevel(Level.getLevel(logLevel));
        // Without this, existing loggers keep their old effective level.
        ctx.updateLoggers();
    }

    /* Getters */
    public ComboBox getLogLevelFilter() {
        return logLevelFilter;
    }

    public Label getBuildLabel() {
        return buildLabel;
    }

    public Label getTimeLabel() {
        return timeLabel;
    }

    public Label getVersionLabel() {
        return versionLabel;
    }

    public String getGitCommitId() {
        return gitCommitId;
    }

    public String getGitCommitCommitterTime() {
        return gitCommitCommitterTime;
    }
}
