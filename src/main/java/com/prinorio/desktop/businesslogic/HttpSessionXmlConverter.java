/*
 * Builds the request list from an XML session file. The child elements of the root are parsed in
 * document order into URL or delay elements in a local list. Any parse, number or data error goes
 * to the catch. Only after the whole file is read does the DAO get a new session with those
 * elements. The recording overload only throws.
 */
package com.prinorio.desktop.businesslogic;

import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.HttpSessionInvalidDataException;
import com.prinorio.desktop.dataaccess.HttpSessionElementDao;
import com.prinorio.desktop.entity.DesktopDelayTimeSessionElement;
import com.prinorio.desktop.entity.DesktopUrlSessionElement;
import com.prinorio.desktop.utility.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts an XML session file (see README): a root element "session" holding "url" elements
 * (text: the URL; attributes method, time, status, contentType, requestContentType,
 * requestCharset, requestContent) and "delay" elements (text: the title; attributes time, millis,
 * deviation). The file is read completely before the DAO's session is replaced.
 */
@Component("httpSessionXmlConverter")
public class HttpSessionXmlConverter implements HttpSessionConverter {
    private static final Logger logger = LogManager.getLogger(HttpSessionXmlConverter.class);

    @Autowired
    @Qualifier("httpSessionElementDao")
    private HttpSessionElementDao httpSessionElementDao;

    @Override
    public List<AbstractSessionElement> execute(File inputFile) {
        List<AbstractSessionElement> elements = new ArrayList<>();
        try {
            // Uses the factory's default DOM parser on the whole file.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputFile).getDocumentElement();
            // Throwing SAXException here sends a wrong root through the same catch as a malformed
            // file.
            if (!"session".equals(root.getTagName())) {
                throw new SAXException("The root element is not 'session'");
            }
            NodeList nodes = root.getChildNodes();
            // getChildNodes also returns whitespace text and comments between the elements, and
            // these are skipped.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element node = (Element) nodes.item(i);
                // time defaults to 0. A non-numeric value throws NumberFormatException, which is
                // caught below.
                long time = Long.parseLong(attribute(node, "time", "0"));
                // Trimming stops the indentation around the text from becoming part of the URL or
                // title.
                String text = node.getTextContent().trim();
                if ("url".equals(node.getTagName())) {
                    // method defaults to GET.
                    DesktopUrlSessionElement element = new DesktopUrlSessionElement(attribute(node, "method", "GET"), text, time);
                    if (node.hasAttribute("requestContent")) {
                        element.setRequestContent(node.getAttribute("requestContent").getBytes(StandardCharsets.UTF_8));
                    }
                    // The type and charset are always set, to "" when the attribute is absent.
                    element.setRequestContentType(attribute(node, "requestContentType", ""));
                    element.setRequestContentCharset(attribute(node, "requestCharset", ""));
                    // At most one status code and one content type can be given per URL, each as
                    // its own attribute.
                    if (node.hasAttribute("status")) {
                        element.addValidHttpStatusCode(Integer.parseInt(node.getAttribute("status")));
                    }
                    if (node.hasAttribute("contentType")) {
                        element.addValidResponseContentType(node.getAttribute("contentType"));
                    }
                    elements.add(element);
                } else if ("delay".equals(node.getTagName())) {
                    // For example, `<delay time="500" millis="2000" deviation="10">Think</delay>`
                    // gives title Think, 2000 ms, deviation 10 and time 500. A missing millis or
                    // deviation is 0.
                    elements.add(new DesktopDelayTimeSessionElement(text, Long.parseLong(attribute(node, "millis", "0")),
                            Integer.parseInt(attribute(node, "deviation", "0")), time));
                } else {
                    // An unknown tag rejects the whole file rather than being skipped.
                    throw new SAXException("Unknown element '" + node.getTagName() + "'");
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | NumberFormatException | HttpSessionInvalidDataException e) {
            LogUtil.logAndRaiseRealLoadCompanionException("The file " + inputFile.getName() + " is not a valid XML session file", logger, e);
        }

        // Names the new session after the file, then saves the elements in document order.
        httpSessionElementDao.init(inputFile.getName(), "");
        elements.forEach(httpSessionElementDao::save);
        return httpSessionElementDao.findAll();
    }

    @Override
    public List<AbstractSessionElement> execute(RecordedSession recordedSession) {
        throw new RealLoadCompanionException("The XML converter does not convert proxy recordings");
    }

    /**
     * DOM's getAttribute returns "" for a missing attribute, so hasAttribute tells absent from
     * empty. An attribute present but empty returns "", not the default.
     */
    private static String attribute(Element node, String name, String defaultValue) {
        return node.hasAttribute(name) ? node.getAttribute(name) : defaultValue;
    }
}
