/*
 * Loads each FXML view as the application does, on the JavaFX thread with the Spring context as
 * controller factory, and checks the result by reflection. The checks are the root type, that the
 * controller is the Spring bean itself, that every @FXML field of the controller class was
 * injected, and that each table column's PropertyValueFactory property names a getter of the
 * table's row type. Spring and JavaFX are started once for all views and shared by the
 * parameterized runs.
 */
package com.prinorio.desktop.presentation;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinorio.desktop.configuration.ApplicationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Each view loads the way RealLoadCompanionController.start loads it: through the Spring context
 * as controller factory, on the JavaFX thread.
 */
class ViewsLoadTest {

    /**
     * Built from the application configuration alone, so the views get the same beans as the
     * running program.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startSpringAndJavaFx() throws Exception {
        context = new AnnotationConfigApplicationContext(ApplicationConfiguration.class);
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example after another test class started it. The latch is released either way.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(30, TimeUnit.SECONDS));
    }

    @AfterAll
    static void closeSpring() {
        context.close();
    }

    /**
     * The root has the type start() casts to, the controller is the Spring bean, every @FXML field
     * is injected, and every table column's property names a getter of the row type.
     */
    @ParameterizedTest
    @CsvSource({
            "preferences.fxml, javafx.scene.layout.VBox, com.prinorio.desktop.presentation.PreferencesController",
            "about.fxml, javafx.scene.layout.VBox, com.prinorio.desktop.presentation.AboutController",
            "resourcesetselector.fxml, javafx.scene.layout.VBox, com.prinorio.desktop.presentation.ResourceSetSelectorController",
            "AWSlaunchdialog.fxml, javafx.scene.layout.AnchorPane, com.prinorio.desktop.presentation.AWSlaunchdialogController",
            "mainwindow.fxml, javafx.scene.layout.AnchorPane, com.prinorio.desktop.presentation.MainWindowController" })
    void viewLoadsWithItsSpringController(String view, Class<?> rootType, Class<?> controllerType) throws Exception {
        // FXMLLoader must run on the JavaFX thread. The FutureTask carries the root and the
        // controller back to the test thread.
        FutureTask<Object[]> load = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader(RealLoadCompanionController.class.getResource(view));
            loader.setControllerFactory(context::getBean);
            Object root = loader.load();
            return new Object[] { root, loader.getController() };
        });
        Platform.runLater(load);
        // A failure inside load comes back as an ExecutionException, and a blocked FX thread ends
        // the wait after 30 seconds.
        Object[] loaded = load.get(30, TimeUnit.SECONDS);

        assertInstanceOf(rootType, loaded[0]);
        // The same instance as the bean is required, so a controller built by FXMLLoader itself
        // instead of by the factory would fail here.
        assertSame(context.getBean(controllerType), loaded[1]);
        // getDeclaredFields covers only fields declared by the controller class itself, not
        // inherited ones. setAccessible then lets private @FXML fields be read.
        for (Field field : controllerType.getDeclaredFields()) {
            if (!field.isAnnotationPresent(FXML.class)) {
                continue;
            }
            field.setAccessible(true);
            Object control = field.get(loaded[1]);
            assertNotNull(control, view + ": " + field.getName());
            if (control instanceof TableView) {
                // The row type comes from the field's declared generic type, so
                // TableView<AWSInstanceElement> gives AWSInstanceElement. A raw TableView field
                // would fail this cast.
                Class<?> rowType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                for (TableColumn<?, ?> column : ((TableView<?>) control).getColumns()) {
                    // The cast through Object bridges the generic types. A column whose cell value
                    // factory is not a PropertyValueFactory fails here with a ClassCastException.
                    String property = ((PropertyValueFactory<?, ?>) (Object) column.getCellValueFactory()).getProperty();
                    // For example, the property "instanceId" must match a public no-argument
                    // getInstanceId or isInstanceId on the row type.
                    String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
                    assertTrue(hasMethod(rowType, "get" + suffix) || hasMethod(rowType, "is" + suffix),
                            field.getName() + " column " + property);
                }
            }
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, and only those with no
     * parameters.
     */
    private static boolean hasMethod(Class<?> type, String name) {
        try {
            type.getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
