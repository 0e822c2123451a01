/*
 * Builds the request list from a HAR file. The entries are checked and converted into URL
 * elements, each timed in milliseconds from the first entry's start, in a local list. Only after
 * the loop ends does the DAO get a new session, filled with those elements in order. The DAO's
 * findAll is the result. The proxy-recording overload only throws.
 */
package com.prinorio.desktop.businesslogic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.HttpSessionInvalidDataException;
import com.prinorio.desktop.dataaccess.HttpSessionElementDao;
import com.prinorio.desktop.entity.DesktopUrlSessionElement;
import com.prinorio.desktop.utility.JacksonUtil;
import com.prinorio.desktop.utility.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Converts a HAR file: one URL element per entry of log.entries, in file order. The file is read
 * completely before the DAO's session is replaced, so a bad file leaves the current list as it was.
 */
@Component("httpSessionJsonConverter")
public class HttpSessionJsonConverter implements HttpSessionConverter {
    private static final Logger logger = LogManager.getLogger(HttpSessionJsonConverter.class);

    @Autowired
    @Qualifier("httpSessionElementDao")
    private HttpSessionElementDao httpSessionElementDao;

    /**
     * The HAR source: checks log, log.entries and each entry's request fields before reading them.
     */
    @Override
    public List<AbstractSessionElement> execute(File inputFile) {
        List<AbstractSessionElement> elements = new ArrayList<>();
        try {
            JsonNode logNode = new ObjectMapper().readTree(inputFile).get("log");
            JacksonUtil.checkIfObject(logNode, "log", logger);
            JsonNode entries = logNode.get("entries");
            JacksonUtil.checkIfArray(entries, "entries", logger);
            // Holds the first entry's start, so each element's time is an offset from it. For
            // example, starts one and a quarter seconds apart give times 0 and 1250.
            long firstStart = 0;
            for (JsonNode entry : entries) {
                JsonNode request = entry.get("request");
                JacksonUtil.checkIfObject(request, "request", logger);
                JacksonUtil.checkIfText(request.get("method"), "method", logger);
                JacksonUtil.checkIfText(request.get("url"), "url", logger);
                JacksonUtil.checkIfText(entry.get("startedDateTime"), "startedDateTime", logger);
                // OffsetDateTime.parse needs an ISO-8601 value with an offset. Anything else
                // throws DateTimeParseException, which the catch below handles.
                long start = OffsetDateTime.parse(entry.get("startedDateTime").asText()).toInstant().toEpochMilli();
                // The list is empty only on the first pass, because every pass adds exactly one
                // element at its end.
                if (elements.isEmpty()) {
                    firstStart = start;
                }
                DesktopUrlSessionElement element = new DesktopUrlSessionElement(request.get("method").asText(), request.get("url").asText(), start - firstStart);

                // path gives a missing node rather than null, so an entry without postData just
                // fails the hasNonNull test.
                JsonNode postData = request.path("postData");
                if (postData.hasNonNull("text")) {
                    element.setRequestContent(postData.get("text").asText().getBytes(StandardCharsets.UTF_8));
                    // "application/json; charset=UTF-8" gives the type and the charset
                    String[] mimeType = postData.path("mimeType").asText().split(";");
                    element.setRequestContentType(mimeType[0].trim());
                    for (int i = 1; i < mimeType.length; i++) {
                        // The match ignores case, and substring(8) drops the eight characters of
                        // "charset=". If several charset parameters are present, the last one
                        // wins.
                        if (mimeType[i].trim().toLowerCase().startsWith("charset=")) {
                            element.setRequestContentCharset(mimeType[i].trim().substring(8).replace("\"", ""));
                        }
                    }
                }

                JsonNode response = entry.path("response");
                // status 0 means that no response was received
                if (response.path("status").asInt() > 0) {
                    element.addValidHttpStatusCode(response.path("status").asInt());
                }
                // Only the part before the first ';' is kept, so parameters such as the charset
                // are not part of the checked type.
                String responseMimeType = response.path("content").path("mimeType").asText().split(";")[0].trim();
                if (!responseMimeType.isEmpty()) {
                    element.addValidResponseContentType(responseMimeType);
                }
                elements.add(element);
            }
        } catch (IOException | DateTimeParseException | HttpSessionInvalidDataException e) {
            LogUtil.logAndRaiseRealLoadCompanionException("The file " + inputFile.getName() + " is not a valid HAR file", logger, e);
        }

        // Replaces the DAO's session, named after the file and with an empty description, then
        // saves the elements in file order.
        httpSessionElementDao.init(inputFile.getName(), "");
        elements.forEach(httpSessionElementDao::save);
        return httpSessionElementDao.findAll();
    }

    @Override
    public List<AbstractSessionElement> execute(RecordedSession recordedSession) {
        throw new RealLoadCompanionException("The HAR converter does not convert proxy recordings");
    }
}
