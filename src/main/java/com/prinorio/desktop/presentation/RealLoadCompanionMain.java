/*
 * Launches the JavaFX application with RealLoadCompanionController as its Application class, then
 * ends the JVM with status 0 on a normal return or 8 on a runtime exception; the static block sets
 * the recorder's properties file name first.
 */
package com.prinorio.desktop.presentation;

import javafx.application.Application;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * The main application class
 */
public class RealLoadCompanionMain {

    private static final Logger logger = LogManager.getLogger(RealLoadCompanionMain.class);

    static {
        /*
         * Set the name of the properties file to read the properties of the settings
         */
        System.setProperty("galnemexProxyRecorderProperties", "proxyrecorder.properties");
    }

    public static final void main(String[] args) {
        try {
            // launch blocks until the JavaFX application exits, so System.exit(0) runs only after
            // the controller's stop has returned.
            Application.launch(RealLoadCompanionController.class, args);
            System.exit(0);
        } catch (IllegalStateException illegalStateException) {
            logger.error("the launch method has been called more than once", illegalStateException);
            System.exit(8);
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("the RealLoadCompanionController is not a subclass of Appliaction",
                    illegalArgumentException);
            System.exit(8);
        } catch (RuntimeException runtimeException) {
            logger.error("An error occurred while constructing, launching, initilising, starting or stopping",
                    runtimeException);
            System.exit(8);
        }
    }

}
