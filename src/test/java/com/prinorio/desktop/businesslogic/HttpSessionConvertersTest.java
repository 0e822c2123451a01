/*
 * Opens HAR and XML session files through the service with a chosen converter bean and checks the
 * elements returned. It then drives delay insertion, row deletion and JSON export, the helper's
 * domain table, and the conversion of a recording under the main window's check boxes. All tests
 * share one Spring context built from ApplicationConfiguration, so the service, its current
 * converter and the element list in the DAO carry over between tests. Each test therefore opens
 * its own file before relying on that list. JavaFX work runs on the FX thread as a FutureTask
 * posted with Platform.runLater, and the test waits on it with a timeout.
 */
package com.prinorio.desktop.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.proxyrecorder.product.HTTPResponseHeader;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.DelayTimeSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.prinorio.desktop.configuration.ApplicationConfiguration;
import com.prinorio.desktop.dataaccess.HttpSessionElementDao;
import com.prinorio.desktop.entity.DesktopDelayTimeSessionElement;
import com.prinorio.desktop.entity.DesktopUrlSessionElement;
import com.prinorio.desktop.entity.DomainNameElement;
import com.prinorio.desktop.entity.HttpSessionElement;
import com.prinorio.desktop.presentation.MainWindowController;
import com.prinorio.desktop.presentation.MainWindowControllerHelper;
import com.prinorio.desktop.presentation.RealLoadCompanionContext;
import com.prinorio.desktop.presentation.RealLoadCompanionController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The editor's jobs through the service and the converter beans, joined the way
 * MainWindowControllerHelper joins them.
 */
class HttpSessionConvertersTest {

    /**
     * Two entries: a GET with status 200 whose response type carries a charset parameter, and a
     * POST with a JSON body whose start time is written with a +01:00 offset. In UTC the second
     * start is 1.25 seconds after the first, which is why the POST is expected at relative
     * timestamp 1250 and the GET at 0.
     */
    private static final String HAR = "{\"log\": {\"entries\": ["
            + "{\"startedDateTime\": \"2026-01-01T10:00:00.000Z\", \"request\": {\"method\": \"GET\", \"url\": \"http://a.test/\"},"
            + " \"response\": {\"status\": 200, \"content\": {\"mimeType\": \"text/html; charset=utf-8\"}}},"
            + "{\"startedDateTime\": \"2026-01-01T11:00:01.250+01:00\", \"request\": {\"method\": \"POST\", \"url\": \"http://b.test/api\","
            + " \"postData\": {\"mimeType\": \"application/json; charset=UTF-8\", \"text\": \"{\\\"a\\\":1}\"}},"
            + " \"response\": {\"status\": 201, \"content\": {\"mimeType\": \"application/json\"}}}]}}";

    /**
     * Three elements in order: a GET with status and content type, then a delay whose time
     * attribute is its relative timestamp and whose millis and deviation attributes give the
     * delay. Last comes a POST with a request body but no status attribute, so its status set is
     * expected to be empty.
     */
    private static final String XML = "<session>\n"
            + " <url method=\"GET\" time=\"0\" status=\"200\" contentType=\"text/html\">http://a.test/</url>\n"
            + " <delay time=\"900\" millis=\"1500\" deviation=\"20\">Think time</delay>\n"
            + " <url method=\"POST\" time=\"1200\" requestContentType=\"text/plain\" requestCharset=\"UTF-8\""
            + " requestContent=\"hi\">http://b.test/form</url>\n</session>";

    /**
     * Static, so there is one directory for the whole class; each test writes under its own file
     * name so none overwrites another's input.
     */
    @TempDir
    static Path dir;

    /**
     * Static so the context built once in startSpring serves every test; service and dao are beans
     * of that same context, which is why what the service loads shows up in dao.findAll().
     */
    private static AnnotationConfigApplicationContext context;
    private static RealLoadCompanionService service;
    private static HttpSessionElementDao dao;

    @BeforeAll
    static void startSpring() {
        context = new AnnotationConfigApplicationContext(ApplicationConfiguration.class);
        // Fetched by bean name and cast to the interface, the same way as the DAO below.
        service = (RealLoadCompanionService) context.getBean("realLoadCompanionService");
        dao = (HttpSessionElementDao) context.getBean("httpSessionElementDao");
    }

    @AfterAll
    static void closeSpring() {
        context.close();
    }

    /**
     * Writes the text to a file in the shared directory, makes the named converter bean the
     * service's converter and loads the file through the service. The converter has to be set
     * first because loadInputFile works with whichever converter the service holds, and it stays
     * set for later calls.
     */
    private static List<AbstractSessionElement> open(String converter, String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        service.setHttpSessionConverter((HttpSessionConverter) context.getBean(converter));
        return service.loadInputFile(file.toFile());
    }

    /**
     * Builds a table row that carries only the element's id and type, with the six text columns
     * blank. The service's row-based methods are given such rows, and a row built from an element
     * outside the loaded list is rejected, as the end of delaysGoBeforeAndAfterTheSelectedRow
     * shows.
     */
    private static HttpSessionElement row(AbstractSessionElement element) {
        return new HttpSessionElement(element.getElementId(), element.getElementType(), "", "", "", "", "", "");
    }

    @Test
    void harFileGivesOneUrlElementPerEntry() throws Exception {
        List<AbstractSessionElement> elements = open("httpSessionJsonConverter", "s.har", HAR);

        // The service also keeps what it loaded in the DAO, in the same order.
        assertEquals(dao.findAll(), elements);
        assertEquals(2, elements.size());
        DesktopUrlSessionElement get = (DesktopUrlSessionElement) elements.get(0);
        DesktopUrlSessionElement post = (DesktopUrlSessionElement) elements.get(1);
        // Each expectation joins several getters into one string so a single assertion reports
        // every mismatched value; the first entry is the time origin, so its relative timestamp is
        // 0.
        assertEquals("GET http://a.test/ 0 [200]", get.getHttpRequestMethod() + " " + get.getUrl() + " "
                + get.getRelativeTimestampInMillisecond() + " " + get.getValidHttpStatusCodeSet());
        assertEquals("POST http://b.test/api 1250 [201]", post.getHttpRequestMethod() + " " + post.getUrl() + " "
                + post.getRelativeTimestampInMillisecond() + " " + post.getValidHttpStatusCodeSet());
        // The postData type "application/json; charset=UTF-8" is split into content type
        // application/json and charset UTF-8.
        assertEquals("{\"a\":1} application/json UTF-8", new String(post.getRequestContent(), StandardCharsets.UTF_8) + " "
                + post.getRequestContentType() + " " + post.getRequestContentCharset());
        // The response type "text/html; charset=utf-8" is kept without its parameter in the array
        // of accepted content types.
        assertEquals("[\"text/html\"]", get.toJsonObject().get("validResponseContentTypesArray").toString());
    }

    @Test
    void xmlFileGivesUrlAndDelayElements() throws Exception {
        List<AbstractSessionElement> elements = open("httpSessionXmlConverter", "s.xml", XML);

        assertEquals(3, elements.size());
        DesktopUrlSessionElement get = (DesktopUrlSessionElement) elements.get(0);
        DesktopDelayTimeSessionElement delay = (DesktopDelayTimeSessionElement) elements.get(1);
        DesktopUrlSessionElement post = (DesktopUrlSessionElement) elements.get(2);
        assertEquals("GET http://a.test/ [200]", get.getHttpRequestMethod() + " " + get.getUrl() + " " + get.getValidHttpStatusCodeSet());
        assertEquals("[\"text/html\"]", get.toJsonObject().get("validResponseContentTypesArray").toString());
        // The delay's title is the element text, its length is the millis attribute (1500), its
        // deviation is 20 percent and its relative timestamp is the time attribute (900).
        assertEquals("Think time 1500 20 900", delay.getTitle() + " " + delay.getDelayTimeMillis() + " "
                + delay.getRandomDeviationPercent() + " " + delay.getRelativeTimestampInMillisecond());
        // With no status attribute on this url element, the status set is empty and prints as [].
        assertEquals("POST http://b.test/form 1200 hi text/plain UTF-8 []", post.getHttpRequestMethod() + " " + post.getUrl() + " "
                + post.getRelativeTimestampInMillisecond() + " " + new String(post.getRequestContent(), StandardCharsets.UTF_8) + " "
                + post.getRequestContentType() + " " + post.getRequestContentCharset() + " " + post.getValidHttpStatusCodeSet());
    }

    @Test
    void malformedFilesAndUnusedPathsThrowAndKeepTheList() throws Exception {
        // A copy of the list after a good load, so the checks below compare contents against this
        // moment.
        List<AbstractSessionElement> before = List.copyOf(open("httpSessionXmlConverter", "keep.xml", XML));

        // Four bad inputs: a HAR entry with neither request nor response, a HAR text cut off, an
        // XML element never closed, and a non-numeric time attribute; each must fail with
        // RealLoadCompanionException.
        assertThrows(RealLoadCompanionException.class, () -> open("httpSessionJsonConverter", "bad.har", "{\"log\": {\"entries\": [{}]}}"));
        assertThrows(RealLoadCompanionException.class, () -> open("httpSessionJsonConverter", "bad2.har", "{\"log\": "));
        assertThrows(RealLoadCompanionException.class, () -> open("httpSessionXmlConverter", "bad.xml", "<session><url>http://a.test/"));
        assertThrows(RealLoadCompanionException.class, () -> open("httpSessionXmlConverter", "bad2.xml", "<session><url time=\"x\">http://a.test/</url></session>"));
        // A failed load must leave the three elements of keep.xml in the DAO.
        assertEquals(before, dao.findAll());

        // Each converter is given the input kind it does not take: the two file converters get a
        // recording and the recording converter gets a file; each must throw and leave the list as
        // it was.
        assertThrows(RealLoadCompanionException.class, () -> ((HttpSessionConverter) context.getBean("httpSessionJsonConverter")).execute(new RecordedSession()));
        assertThrows(RealLoadCompanionException.class, () -> ((HttpSessionConverter) context.getBean("httpSessionXmlConverter")).execute(new RecordedSession()));
        assertThrows(RealLoadCompanionException.class, () -> ((HttpSessionConverter) context.getBean("httpSessionRecordedElementsConverter")).execute(new File("s.har")));
        assertEquals(before, dao.findAll());
    }

    @Test
    void delaysGoBeforeAndAfterTheSelectedRow() throws Exception {
        // The list is GET, delay, POST; first and last are the two URL elements.
        List<AbstractSessionElement> elements = open("httpSessionXmlConverter", "delays.xml", XML);
        AbstractSessionElement first = elements.get(0);
        AbstractSessionElement last = elements.get(2);

        // Inserting before the first row puts the new delay at index 0 and moves the GET to index
        // 1, giving four elements.
        elements = service.addTimeDelayBeforeRow("Before", 1000L, 10, row(first));
        assertEquals("Before", ((DelayTimeSessionElement) elements.get(0)).getTitle());
        assertSame(first, elements.get(1));
        // Inserting after the POST at index 3 of [Before, GET, delay, POST] adds the delay at
        // index 4, so there are five elements and the POST keeps its place.
        elements = service.addTimeDelayAfterRow("After", 2000L, 5, row(last));
        assertEquals(5, elements.size());
        assertSame(last, elements.get(3));
        DelayTimeSessionElement after = (DelayTimeSessionElement) elements.get(4);
        assertEquals("After 2000 5", after.getTitle() + " " + after.getDelayTimeMillis() + " " + after.getRandomDeviationPercent());

        // A URL element that was never loaded, so its row matches nothing in the list; the service
        // throws and the list keeps its five elements.
        HttpSessionElement gone = row(new URLSessionElement("GET", "http://c.test/"));
        assertThrows(RealLoadCompanionException.class, () -> service.addTimeDelayAfterRow("x", 1L, 0, gone));
        assertEquals(5, dao.findAll().size());
    }

    /** Starts the JavaFX toolkit once for the tests of this package. */
    static void startFx() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup runs the runnable on the FX thread once the toolkit is up, so the
            // latch opens only then.
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // as on a second call from this or another test class; the latch is then opened at
            // once.
            started.countDown();
        }
        // Fails the test instead of hanging if the toolkit does not come up within 30 seconds.
        assertTrue(started.await(30, TimeUnit.SECONDS));
    }

    /** The domain table lists each host once, also of a URL without a path, and selects its rows. */
    @Test
    void domainTableListsEveryHostAndSelectsItsRows() throws Exception {
        // One URL has no path and the other carries a second URL in its query string; the expected
        // list shows only the request hosts a.test and b.test, not c.test.
        open("httpSessionXmlConverter", "domains.xml", "<session><url time=\"0\">http://a.test</url>"
                + "<url time=\"5\">http://b.test/x?next=http://c.test/y</url></session>");
        startFx();
        MainWindowControllerHelper helper = (MainWindowControllerHelper) context.getBean("mainWindowControllerHelper");
        // TableView and MenuItem are JavaFX controls, so they are built and used inside a task run
        // on the FX thread. An assertion failing inside the task is rethrown by get as an
        // ExecutionException and fails the test.
        FutureTask<List<String>> select = new FutureTask<>(() -> {
            TableView<HttpSessionElement> requests = new TableView<>();
            TableView<DomainNameElement> domains = new TableView<>();
            // an empty deletion rebuilds the view from the opened file
            helper.deleteSelectedRows(requests, domains, new MenuItem(), new MenuItem());
            // Index 0 holds the entry that clears the selection, so the hosts start at index 1.
            assertEquals(List.of("[Clear the selection]", "a.test", "b.test"),
                    domains.getItems().stream().map(DomainNameElement::getDomainName).toList());
            // Selects a.test, the host of the first request only.
            domains.getSelectionModel().select(1);
            helper.selectRowsByDomainName(requests, domains);
            return requests.getSelectionModel().getSelectedItems().stream().map(HttpSessionElement::getUrl).toList();
        });
        Platform.runLater(select);
        // Waits at most 30 seconds for the task on the FX thread.
        assertEquals(List.of("http://a.test"), select.get(30, TimeUnit.SECONDS));
    }

    @Test
    void deletedRowsAreLeftOutOfTheExportedFile() throws Exception {
        List<AbstractSessionElement> elements = open("httpSessionJsonConverter", "export.har", HAR);
        // Deleting the GET row leaves only the POST.
        elements = service.deleteSelectedHttpSessionElements(List.of(row(elements.get(0))));
        assertEquals(1, elements.size());
        assertEquals("http://b.test/api", ((URLSessionElement) elements.get(0)).getUrl());

        // A fresh subdirectory, so the listing below finds only the exported file; createDirectory
        // fails if the directory already exists, so only one test may use this name.
        Path out = Files.createDirectory(dir.resolve("out"));
        service.generateJsonOutputFile(out.toFile());
        List<Path> files;
        // Files.list holds an open directory stream, which try-with-resources closes.
        try (var list = Files.list(out)) {
            files = list.toList();
        }
        assertEquals(1, files.size());
        // The exported name is HttpSession_, eight digits, an underscore, six digits and .json;
        // the path serves as the failure message.
        assertTrue(files.get(0).getFileName().toString().matches("HttpSession_\\d{8}_\\d{6}\\.json"), files.get(0).toString());
        String json = Files.readString(files.get(0));
        // The export reflects the deletion: the POST URL is in the file and the deleted GET URL is
        // not.
        assertTrue(json.contains("http://b.test/api"));
        assertFalse(json.contains("http://a.test/"));
    }

    /**
     * Builds a recorded GET for the given path on a.test port 80 and attaches a response header
     * whose status line and Content-Type come from the arguments, which the status and
     * content-type options read.
     */
    private static RecordedUrlElement recorded(String path, String status, String contentType) throws IOException {
        RecordedUrlElement element = new RecordedUrlElement("http", "a.test", 80,
                new HTTPRequestHeader(List.of("GET " + path + " HTTP/1.1", "Host: a.test"), path), null);
        element.setHttpResponseHeader(new HTTPResponseHeader(List.of("HTTP/1.1 " + status, "Content-Type: " + contentType)));
        return element;
    }

    /**
     * Sets the four check boxes of the loaded main window, converts the recording with the
     * recorded-elements converter and renders the result as one line of element types. For URL
     * elements it appends the status set, the accepted content types and an a when the element
     * runs asynchronously. For example, a URL element of type 10 with status 200 and no types
     * renders as 10[200][].
     */
    private static String convert(MainWindowController controller, RecordedSession recording, boolean parallelize,
            boolean verifyCode, boolean verifyType, boolean autoBreaks) {
        controller.getProxyRecParallelizeCheckBox().setSelected(parallelize);
        controller.getProxyRecVerifyHTTPCodeCheckBox().setSelected(verifyCode);
        controller.getProxyRecVerifyHTTPContTypeCheckBox().setSelected(verifyType);
        controller.getProxyRecAutoInsertBreaksCheckBox().setSelected(autoBreaks);
        // Set on every call because open in other tests may have left a file converter on the
        // shared service.
        service.setHttpSessionConverter((HttpSessionConverter) context.getBean("httpSessionRecordedElementsConverter"));
        List<AbstractSessionElement> elements = service.loadRecordedElements(recording);
        // The DAO holds the same list the load returned.
        assertEquals(dao.findAll(), elements);
        StringBuilder text = new StringBuilder();
        for (AbstractSessionElement element : elements) {
            text.append(element.getElementType());
            if (element instanceof URLSessionElement) {
                URLSessionElement url = (URLSessionElement) element;
                // The accepted types are read from the element's JSON form, and a missing
                // executeAsynchronous key counts as false, so only elements set to run
                // asynchronously get the a.
                text.append(url.getValidHttpStatusCodeSet()).append(url.toJsonObject().get("validResponseContentTypesArray"))
                        .append(url.toJsonObject().getBoolean("executeAsynchronous", false) ? "a" : "");
            }
            text.append(' ');
        }
        // Drops the space after the last element.
        return text.toString().trim();
    }

    /**
     * The four recording options of the main window (loaded from mainwindow.fxml as the program
     * loads it) decide parallel execution, the status and content type checks and the page breaks.
     */
    @Test
    void recordingOptionsOfTheMainWindowDriveTheConversion() throws Exception {
        startFx();
        // The window is loaded on the FX thread with the context's getBean as controller factory,
        // so the controller is the context's bean and not a new instance.
        FutureTask<MainWindowController> load = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader(RealLoadCompanionController.class.getResource("mainwindow.fxml"));
            loader.setControllerFactory(context::getBean);
            loader.load();
            return loader.getController();
        });
        Platform.runLater(load);
        MainWindowController controller = load.get(30, TimeUnit.SECONDS);
        ((RealLoadCompanionContext) context.getBean("realLoadCompanionContext")).setRecordingMainWindowController(controller);

        // A recording of a page break followed by three GETs on a.test: / and /next answer
        // text/html with 200 and 302, and /app.js answers application/javascript with 200.
        RecordedSession recording = new RecordedSession();
        recording.getElementList().add(new RecordedPageBreakElement("Home", 0));
        recording.getElementList().add(recorded("/", "200 OK", "text/html"));
        recording.getElementList().add(recorded("/app.js", "200 OK", "application/javascript"));
        recording.getElementList().add(recorded("/next", "302 Found", "text/html"));

        // With every option off, the page break (type 1) is followed by three URL elements with
        // empty status and type sets.
        assertEquals("1 10[][] 10[][] 10[][]", convert(controller, recording, false, false, false, false));
        // Parallel execution marks the second and third requests with a, leaves the first
        // synchronous and adds a type-11 element at the end.
        assertEquals("1 10[][] 10[][]a 10[][]a 11", convert(controller, recording, true, false, false, false));
        // The status check copies each response's status (200, 200, 302) into the element's set.
        assertEquals("1 10[200][] 10[200][] 10[302][]", convert(controller, recording, false, true, false, false));
        // The type check copies each response's Content-Type into the accepted types.
        assertEquals("1 10[][\"text/html\"] 10[][\"application/javascript\"] 10[][\"text/html\"]",
                convert(controller, recording, false, false, true, false));
        // With parallel execution and page breaks together, a second type-1 element appears before
        // /next, and a type-11 element follows each of the two groups.
        assertEquals("1 10[][] 10[][]a 11 1 10[][] 11", convert(controller, recording, true, false, false, true));
        // After five conversions the recording's own list still has its four elements.
        assertEquals(4, recording.getElementList().size());
    }
}
