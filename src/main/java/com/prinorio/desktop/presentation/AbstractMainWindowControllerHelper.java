/*
 * Base class for main window controllers that turns recorded session elements into table rows and
 * keeps the unique domains table and the export menu items in step with them. Subclasses share the
 * Spring-injected service, scheduler and context held here.
 */
package com.prinorio.desktop.presentation;

import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.DelayTimeSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.prinorio.desktop.businesslogic.GalnemexElementEnum;
import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.entity.DomainNameElement;
import com.prinorio.desktop.entity.HttpSessionElement;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractMainWindowControllerHelper {

    @Autowired
    @Qualifier("realLoadCompanionService")
    protected RealLoadCompanionService realLoadCompanionService;

    @Autowired
    @Qualifier("realLoadCompanionScheduler")
    protected RealLoadCompanionScheduler realLoadCompanionScheduler;

    @Autowired
    @Qualifier("realLoadCompanionContext")
    protected RealLoadCompanionContext realLoadCompanionContext;

    /**
     * Rebuilds both tables from scratch: URL and delay elements become rows, other element types
     * are skipped, and the host of each row URL goes into a sorted, duplicate-free set. Export
     * items are disabled when no row results, e.g. an empty list or one holding only unsupported
     * element types.
     */
    protected void refreshHttpSessionElementsInView(List<AbstractSessionElement> sessions, TableView<HttpSessionElement> requestListTable, TableView<DomainNameElement> uniqueDomainsTable, MenuItem exportToFileMenuItem, MenuItem exportToPortalMenuItem) {
        requestListTable.getItems().clear();

        Set<String> domainSet = new TreeSet<>();

        for (AbstractSessionElement session : sessions) {
            HttpSessionElement httpSessionElement = null;
            if (session instanceof URLSessionElement) {
                URLSessionElement urlSessionElement = (URLSessionElement) session;
                String payloadText = ""; // request content is decoded as UTF-8
                String statusText = "";

                // payloadText
                if (urlSessionElement.getRequestContent() != null) {
                    payloadText = new String(urlSessionElement.getRequestContent(), StandardCharsets.UTF_8);
                }

                // statusText
                if (urlSessionElement.getValidHttpStatusCodeSet() != null) {
                    // The cast requires the valid status codes to be held in a TreeSet; another
                    // Set implementation throws ClassCastException here.
                    TreeSet<Integer> statusCodeSet = (TreeSet<Integer>) urlSessionElement.getValidHttpStatusCodeSet();
                    Integer statusCode = null;

                    if (statusCodeSet != null && !statusCodeSet.isEmpty()) {
                        // TreeSet keeps integers ascending, so the lowest valid code is shown,
                        // e.g. {302, 200} gives "200".
                        statusCode = statusCodeSet.first();
                    }

                    if (statusCode != null) {
                        statusText = String.valueOf(statusCode);
                    }
                }

                // headersText
                boolean isRequestContentTypeBlank = urlSessionElement.getRequestContentType() == null || urlSessionElement.getRequestContentType().isBlank();
                boolean isRequestContentCharsetBlank = urlSessionElement.getRequestContentCharset() == null || urlSessionElement.getRequestContentCharset().isBlank();

                String headersText = prepareHeadersText(urlSessionElement, isRequestContentTypeBlank, isRequestContentCharsetBlank);

                httpSessionElement = new HttpSessionElement(urlSessionElement.getElementId(), urlSessionElement.getElementType(), GalnemexElementEnum.URL.getType(), urlSessionElement.getHttpRequestMethod(), payloadText, urlSessionElement.getUrl(), headersText, statusText);
            } else if (session instanceof DelayTimeSessionElement) {
                DelayTimeSessionElement delayTimeSessionElement = (DelayTimeSessionElement) session;
                httpSessionElement = new HttpSessionElement(delayTimeSessionElement.getElementId(), delayTimeSessionElement.getElementType(), GalnemexElementEnum.TIME_DELAY.getType(), delayTimeSessionElement.getTitle(), delayTimeSessionElement.getDelayTimeMillis(), delayTimeSessionElement.getRandomDeviationPercent());
            } else {
                // Unsupported elements also skip the domain extraction below.
                continue;
            }

            requestListTable.getItems().add(httpSessionElement);

            // Domain names
            if (httpSessionElement.getUrl() != null && !httpSessionElement.getUrl().isBlank()) {
                Pattern pattern = Pattern.compile(".*?://([^/?#\r\n]+)");
                Matcher matcher = pattern.matcher(httpSessionElement.getUrl());
                if (matcher.find()) {
                    domainSet.add(matcher.group(1));
                }
            }
        }

        // Reapplies the table's current sort order to the newly added rows.
        requestListTable.sort();

        // Unique Domains table recreation
        uniqueDomainsTable.getItems().clear();

        // Put unique domains to table
        domainSet.forEach(domain -> uniqueDomainsTable.getItems().add(new DomainNameElement(domain)));

        if (!uniqueDomainsTable.getItems().isEmpty()) {
            // The selection-clearing entry goes first and is added only when at least one domain
            // exists.
            uniqueDomainsTable.getItems().add(0, new DomainNameElement("[Clear the selection]"));
        }

        // Check the list with HTTP session elements and disable export menu elements if needed
        if (requestListTable.getItems().isEmpty()) {
            exportToFileMenuItem.setDisable(true);
            exportToPortalMenuItem.setDisable(true);
        } else {
            exportToFileMenuItem.setDisable(false);
            exportToPortalMenuItem.setDisable(false);
        }
    }

    /**
     * Joins content type and charset with a comma, e.g. "application/json" and "UTF-8" give
     * "application/json,UTF-8"; either alone is returned as is, and both blank give an empty
     * string.
     */
    private String prepareHeadersText(URLSessionElement urlSessionElement, boolean isRequestContentTypeBlank, boolean isRequestContentCharsetBlank) {
        String headersText = "";

        if (!isRequestContentTypeBlank && !isRequestContentCharsetBlank) {
            // content type and charset are not null or blank
            headersText = urlSessionElement.getRequestContentType() + "," + urlSessionElement.getRequestContentCharset();
        } else if (!isRequestContentTypeBlank && isRequestContentCharsetBlank) {
            // content type is not null or blank
            headersText = urlSessionElement.getRequestContentType();
        } else if (isRequestContentTypeBlank && !isRequestContentCharsetBlank) {
            // content char set is not null and not blank
            headersText = urlSessionElement.getRequestContentCharset();
        }

        return headersText;
    }

}
