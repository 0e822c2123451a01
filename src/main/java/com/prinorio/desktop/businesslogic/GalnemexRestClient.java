/*
 * Calls a remote portal's JSON API over HTTP POST and turns its replies into the desktop entity
 * objects. Each public method builds a JSON body with one of the createPayload overloads, which
 * all start from addCommonPayload. It posts the body to the portal URL the caller supplies, using
 * a client context from the base class, and accepts only HTTP 200. The body is then either ignored
 * or read by the inherited objectMapper and checked field by field through JacksonUtil before
 * entities are built. Failures reach callers as the unchecked TransportClientException, and the
 * only per-instance values the class supplies are the two timeouts.
 */
package com.prinorio.desktop.businesslogic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.PortalFileElement;
import com.prinorio.desktop.entity.PortalResourceSetElement;
import com.prinorio.desktop.entity.Project;
import com.prinorio.desktop.entity.UserAccountInfo;
import com.prinorio.desktop.utility.JacksonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for invoking the GALNEMEX client REST API.
 *
 */
@Component("galnemexRestClient")
public class GalnemexRestClient extends AbstractRestClient {
    
    /**
     * Passed to every JacksonUtil check so that validation messages are logged under this class;
     * createMeasuringAgent also uses it to log a rejected response.
     */
    private static final Logger logger = LogManager.getLogger(GalnemexRestClient.class);
    /**
     * Each constant is sent as the "action" value of the JSON body. This one is shared by
     * testUrlAndCredential and getUserAccountInfo, so those two requests carry the same payload.
     */
    private static final String REMOTE_USER_API_GET_USER_ACCOUNT_INFO_ACTION = "getUserAccountInfo";
    private static final String REMOTE_USER_API_GET_PROJECT_TREE_ACTION = "getProjectTree";
    private static final String REMOTE_USER_API_CREATE_FILE_ACTION = "createFile";
    private static final String REMOTE_USER_API_ADD_MEASURING_AGENT_ACTION = "addMeasuringAgent";
    private static final String REMOTE_USER_API_GET_MEASURING_AGENTS_ACTION = "getMeasuringAgents";
    private static final String REMOTE_USER_API_DELETE_MEASURING_AGENT_ACTION = "deleteMeasuringAgent";
    /**
     * Returned to the base class through retrieveConnectionTimeout; the response timeout below
     * goes through retrieveResponseTimeout.
     */
    private static final int REMOTE_USER_API_CONNECTION_TIMEOUT = 120000; // 2 mins
    private static final int REMOTE_USER_API_RESPONSE_TIMEOUT = 120000; // 2 mins
    
    /**
     * Sends the same request as getUserAccountInfo, but any non-200 status is
     * reported as IncorrectCredentialException rather than TransportClientException. The body is
     * never read, so only the status code decides success.
     */
    public void testUrlAndCredential (String portalUrl, String authenticationTokenValue) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, REMOTE_USER_API_GET_USER_ACCOUNT_INFO_ACTION));
        // Try-with-resources closes the response when the block exits, so anything the method
        // needs from the body has to be read inside this block.
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            // Guards against a null result from execute before getCode is called on it.
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new IncorrectCredentialException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
        } catch (IOException exception) {
            // Only IOExceptions from execute or from closing the response reach this handler.
            // TransportClientException is unchecked, because these methods declare no throws
            // clause, so the exceptions thrown above pass through without being wrapped again.
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }
    
    /**
     * Posts the getUserAccountInfo action, requires status 200 and a body, and builds the result
     * with parseUserAccountInfo. The response stays open until the body has been read into a
     * string and parsed.
     */
    public UserAccountInfo getUserAccountInfo (String portalUrl, String authenticationTokenValue) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, REMOTE_USER_API_GET_USER_ACCOUNT_INFO_ACTION));
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
            // A 200 reply without an entity cannot be parsed, so it is reported as a transport
            // failure rather than returning null.
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                throw new TransportClientException("Illegal responce: HTTP response entity is blank");
            }
  
            JsonNode rootNode = null;
            try {
                // EntityUtils.toString reads the whole body into memory, and readTree parses that
                // string as JSON.
                rootNode = objectMapper.readTree(EntityUtils.toString(entity));
            } catch (Exception exception) {
                throw new TransportClientException("An unexpected error occurs while reading response body.",exception);
            }

            return parseUserAccountInfo(rootNode);
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }
    
    /**
     * Same request and response flow as getUserAccountInfo, but with the getProjectTree action.
     * The parsed tree is a list of projects, each holding resource sets, and each resource set
     * holds only its HttpSession_ files.
     */
    public List<Project> getProjectTree (String portalUrl, String authenticationTokenValue) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, REMOTE_USER_API_GET_PROJECT_TREE_ACTION));
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                throw new TransportClientException("Illegal responce: HTTP response entity is blank");
            }
            
            JsonNode rootNode = null;
            try {
                rootNode = objectMapper.readTree(EntityUtils.toString(entity));
            } catch (Exception exception) {
                throw new TransportClientException("An unexpected error occurs while reading response body.", exception);
            }
            
            // parseProjects reads "projectsArray" directly from the root. An empty array gives an
            // empty list, not an error.
            return parseProjects(rootNode);
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }
    
    /**
     * Sends the file as base64 text together with its target project and resource set. Success
     * depends only on status 200, and the response body is never read. Negative ids and blank
     * strings are dropped from the payload by the matching createPayload overload.
     */
    public void createFile (String portalUrl, String authenticationTokenValue, int projectId, int resourceSetId, String fileName, String fileContentB64) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, projectId, resourceSetId, fileName, fileContentB64, REMOTE_USER_API_CREATE_FILE_ACTION));
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }
    
    /**
     * Succeeds only when the status is 200 and the JSON body is an object whose boolean "isError"
     * is false. The agent id assigned by the portal is not read from the reply.
     */
    public void createMeasuringAgent (String portalUrl, String authenticationTokenValue, String agentDescription, String agentHost, int agentPort, boolean agentActive, String agentAuthToken) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, agentDescription, agentHost, agentPort, agentActive, agentAuthToken, REMOTE_USER_API_ADD_MEASURING_AGENT_ACTION));
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                throw new TransportClientException("Illegal responce: HTTP response entity is blank");
            }
  
            JsonNode rootNode = null;
            try {
                rootNode = objectMapper.readTree(EntityUtils.toString(entity));
            } catch (Exception exception) {
                throw new TransportClientException("An unexpected error occurs while reading response body.",exception);
            }

            // The root must be an object before "isError" is looked up. A missing or non-boolean
            // "isError" is handed to JacksonUtil.checkIfBoolean rather than being treated as
            // false.
            JacksonUtil.checkIfObject(rootNode, "root node", logger);
            JsonNode isErrorNode = rootNode.get("isError");
            JacksonUtil.checkIfBoolean(isErrorNode, "isError", logger);
            if (isErrorNode.asBoolean()) {
                // The whole response tree is logged at error level so the portal's error details
                // are kept, since the exception message carries none of them.
                logger.error(rootNode);
                throw new TransportClientException("An error occurs while invoking the addMeasuringAgent API method.");
            }
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }

    /**
     * Same request and response flow as getProjectTree, with the getMeasuringAgents action. The
     * reply is turned into MeasuringAgent objects by parseMeasuringAgents.
     */
    public List<MeasuringAgent> getMeasuringAgents (String portalUrl, String authenticationTokenValue) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, REMOTE_USER_API_GET_MEASURING_AGENTS_ACTION));
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                throw new TransportClientException("Illegal responce: HTTP response entity is blank");
            }
  
            JsonNode rootNode = null;
            try {
                rootNode = objectMapper.readTree(EntityUtils.toString(entity));
            } catch (Exception exception) {
                throw new TransportClientException("An unexpected error occurs while reading response body.");
            }

            return parseMeasuringAgents(rootNode);
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }
    
    /**
     * Sends the numeric agent id with the deleteMeasuringAgent action and uses the same 200 and
     * "isError" checks as createMeasuringAgent. Unlike that method, it does not log the response
     * body when "isError" is true.
     */
    public void deleteMeasuringAgent (String portalUrl, String authenticationTokenValue, long agentId) {
        RestTransportHttpPostClientContext clientContext = this.createHttpPostClientContext(portalUrl, this.createPayload(authenticationTokenValue, agentId, REMOTE_USER_API_DELETE_MEASURING_AGENT_ACTION));
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpPost())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                throw new TransportClientException("Illegal responce: HTTP response entity is blank");
            }
  
            JsonNode rootNode = null;
            try {
                rootNode = objectMapper.readTree(EntityUtils.toString(entity));
            } catch (Exception exception) {
                throw new TransportClientException("An unexpected error occurs while reading response body.");
            }

            JacksonUtil.checkIfObject(rootNode, "root node", logger);
            JsonNode isErrorNode = rootNode.get("isError");
            JacksonUtil.checkIfBoolean(isErrorNode, "isError", logger);
            if (isErrorNode.asBoolean()) {
                throw new TransportClientException("An error occurs while invoking the addMeasuringAgent API method.");
            }
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        }
    }

    @Override
    protected String retrieveEndpoint() {
        // This client has no fixed endpoint; every public method passes the caller's portalUrl to
        // createHttpPostClientContext instead. Any call to this hook therefore fails at once.
        throw new UnsupportedOperationException("The endpoint should be passed from a caller");
    }

    @Override
    protected int retrieveResponseTimeout() {
        return REMOTE_USER_API_RESPONSE_TIMEOUT;
    }

    @Override
    protected int retrieveConnectionTimeout() {
        return REMOTE_USER_API_CONNECTION_TIMEOUT;
    }
    
    /**
     * Payload for actions that need only the token and the action name; the other overloads add
     * their own fields to the same map.
     */
    private String createPayload(String authenticationTokenValue, String action) {
        Map<String, Object> payloadMap = new HashMap<>();
        this.addCommonPayload(authenticationTokenValue, action, payloadMap);
        return convertToJson(payloadMap);
    }
    
    private String createPayload(String authenticationTokenValue, int projectId, int resourceSetId, String fileName, String fileContentB64, String action) {
        Map<String, Object> payloadMap = new HashMap<>();
        this.addCommonPayload(authenticationTokenValue, action, payloadMap);
        
        // Negative ids are left out of the body instead of being sent. For example, projectId -1
        // and resourceSetId 3 produce a body with "resourceSetId": 3 and no "projectId" key. Zero
        // counts as a valid id and is sent.
        if (projectId >= 0) {
            payloadMap.put("projectId", projectId);
        }
        
        if (resourceSetId >= 0) {
            payloadMap.put("resourceSetId", resourceSetId);
        }

        // Null or blank strings are omitted, so a whitespace-only fileName produces no "fileName"
        // key at all.
        if (fileName != null && !fileName.isBlank()) {
            payloadMap.put("fileName", fileName);
        }
        
        if (fileContentB64 != null && !fileContentB64.isBlank()) {
            payloadMap.put("fileContentB64", fileContentB64);
        }

        return convertToJson(payloadMap);
    }

    private String createPayload(String authenticationTokenValue, String agentDescription, String agentHost, int agentPort, boolean agentActive, String agentAuthToken,  String action) {
        Map<String, Object> payloadMap = new HashMap<>();
        this.addCommonPayload(authenticationTokenValue, action, payloadMap);
        
        if (agentDescription != null && !agentDescription.isBlank()) {
            payloadMap.put("agentDescription", agentDescription);
        }

        if (agentHost != null && !agentHost.isBlank()) {
            payloadMap.put("agentHost", agentHost);
        }

        // Port and active flag are always sent, even when they are 0 or false, because primitives
        // cannot be absent. Only the string fields are optional.
        payloadMap.put("agentPort", agentPort);
        payloadMap.put("agentActive", agentActive);
        
        if (agentAuthToken != null && !agentAuthToken.isBlank()) {
            payloadMap.put("agentAuthToken", agentAuthToken);
        }

        return convertToJson(payloadMap);
    }
    
    /**
     * The long agentId is always included, with no range check, unlike the int ids in the file
     * payload.
     */
    private String createPayload(String authenticationTokenValue, long agentId, String action) {
        Map<String, Object> payloadMap = new HashMap<>();
        this.addCommonPayload(authenticationTokenValue, action, payloadMap);
        payloadMap.put("agentId", agentId);
        return convertToJson(payloadMap);
    }
    
    /**
     * Every field under "userAccountInfo" is checked for its JSON type through JacksonUtil before
     * it is read. Numbers are read with asLong and text with asText, with no conversion of the
     * time values.
     */
    private UserAccountInfo parseUserAccountInfo(JsonNode rootNode) {
        JacksonUtil.checkIfObject(rootNode, "root node", logger);
        JsonNode userAccountInfoNode = rootNode.get("userAccountInfo");
        JacksonUtil.checkIfObject(userAccountInfoNode, "userAccountInfo", logger);
        // mandatory
        JsonNode userIdNode = userAccountInfoNode.get("userId");
        JacksonUtil.checkIfNumber(userIdNode, "userId", logger);
        // asLong truncates a fractional JSON number, so 12.7 would be read as 12.
        long userId = userIdNode.asLong();
        // mandatory
        JsonNode nicknameNode = userAccountInfoNode.get("nickname");
        JacksonUtil.checkIfText(nicknameNode, "nickname", logger);
        String nickname = nicknameNode.asText();
        // mandatory
        JsonNode firstNameNode = userAccountInfoNode.get("firstName");
        JacksonUtil.checkIfText(firstNameNode, "firstName", logger);
        String firstName = firstNameNode.asText();
        // mandatory
        JsonNode lastNameNode = userAccountInfoNode.get("lastName");
        JacksonUtil.checkIfText(lastNameNode, "lastName", logger);
        String lastName = lastNameNode.asText();
        // mandatory
        JsonNode primaryEmailNode = userAccountInfoNode.get("primaryEmail");
        JacksonUtil.checkIfText(primaryEmailNode, "primaryEmail", logger);
        String primaryEmail = primaryEmailNode.asText();
        // mandatory
        JsonNode primarySMSPhoneNode = userAccountInfoNode.get("primarySMSPhone");
        JacksonUtil.checkIfText(primarySMSPhoneNode, "primarySMSPhone", logger);
        String primarySMSPhone = primarySMSPhoneNode.asText();
        // mandatory
        JsonNode secondaryEmailNode = userAccountInfoNode.get("secondaryEmail");
        JacksonUtil.checkIfText(secondaryEmailNode, "secondaryEmail", logger);
        String secondaryEmail = secondaryEmailNode.asText();
        // mandatory
        JsonNode secondarySMSPhoneNode = userAccountInfoNode.get("secondarySMSPhone");
        JacksonUtil.checkIfText(secondarySMSPhoneNode, "secondarySMSPhone", logger);
        String secondarySMSPhone = secondarySMSPhoneNode.asText();
        // mandatory
        JsonNode accountBlockedNode = userAccountInfoNode.get("accountBlocked");
        JacksonUtil.checkIfBoolean(accountBlockedNode, "accountBlocked", logger);
        boolean accountBlocked = accountBlockedNode.asBoolean();
        // mandatory
        JsonNode accountCreateTimeNode = userAccountInfoNode.get("accountCreateTime");
        JacksonUtil.checkIfNumber(accountCreateTimeNode, "accountCreateTime", logger);
        long accountCreateTime = accountCreateTimeNode.asLong();
        // mandatory
        JsonNode lastLoginTimeNode = userAccountInfoNode.get("lastLoginTime");
        JacksonUtil.checkIfNumber(lastLoginTimeNode, "lastLoginTime", logger);
        long lastLoginTime = lastLoginTimeNode.asLong();
        // mandatory
        JsonNode lastLoginIPNode = userAccountInfoNode.get("lastLoginIP");
        JacksonUtil.checkIfText(lastLoginIPNode, "lastLoginIP", logger);
        String lastLoginIP = lastLoginIPNode.asText();
        // mandatory
        JsonNode pricePlanIdNode = userAccountInfoNode.get("pricePlanId");
        JacksonUtil.checkIfNumber(pricePlanIdNode, "pricePlanId", logger);
        long pricePlanId = pricePlanIdNode.asLong();
        // mandatory
        JsonNode accountExpiresTimeNode = userAccountInfoNode.get("accountExpiresTime");
        JacksonUtil.checkIfNumber(accountExpiresTimeNode, "accountExpiresTime", logger);
        long accountExpiresTime = accountExpiresTimeNode.asLong();
        // mandatory
        JsonNode pricePlanTitleNode = userAccountInfoNode.get("pricePlanTitle");
        JacksonUtil.checkIfText(pricePlanTitleNode, "pricePlanTitle", logger);
        String pricePlanTitle = pricePlanTitleNode.asText();
        
        // The constructor is positional, so the argument order must match UserAccountInfo's
        // parameter list. Swapping two String arguments, such as the email fields, would still
        // compile.
        return new UserAccountInfo(userId, nickname, firstName, lastName, primaryEmail, primarySMSPhone, secondaryEmail, secondarySMSPhone, accountBlocked, accountCreateTime, lastLoginTime, lastLoginIP, pricePlanId, accountExpiresTime, pricePlanTitle);
    }

    /**
     * Walks projects in array order and builds one Project per element, each with its resource
     * sets attached.
     */
    private List<Project> parseProjects(JsonNode json) {
        List<Project> projects = new ArrayList<Project>();
        JsonNode projectsArray = json.get("projectsArray");
        JacksonUtil.checkIfArray(projectsArray, "projectsArray", logger);
        
        // The cast relies on the preceding checkIfArray call having confirmed an array.
        ArrayNode projectsArrayNode = (ArrayNode) projectsArray;
        for (int i = 0; i < projectsArrayNode.size(); i++) {
            JsonNode projectNode = projectsArrayNode.get(i);
            JacksonUtil.checkIfObject(projectNode, "project", logger);
            // mandatory
            JsonNode projectIdNode = projectNode.get("projectId");
            JacksonUtil.checkIfNumber(projectIdNode, "projectId", logger);
            // The id is validated as a number but stored as text; for example, 42 becomes "42",
            // and a fractional 4.0 becomes "4.0".
            String projectId = projectIdNode.asText();
            // mandatory
            JsonNode projectNameNode = projectNode.get("projectName");
            JacksonUtil.checkIfText(projectNameNode, "projectName", logger);
            String projectName = projectNameNode.asText();
            // mandatory
            JsonNode resourceSetsArray = projectNode.get("resourceSetsArray");
            JacksonUtil.checkIfArray(resourceSetsArray, "resourceSetsArray", logger);
            
            ArrayNode resourceSetsArrayNode = (ArrayNode) resourceSetsArray;
            
            // Create a new project
            Project project = new Project (projectId, projectName);
            // The project id and name are passed down so that every resource set and file element
            // can carry them without a reference back to the Project.
            project.setPortalResourceSetElements(this.parseResourceSet(resourceSetsArrayNode, projectId, projectName));
            projects.add(project);
        }

        return projects;
    }

    /**
     * Builds one PortalResourceSetElement per array entry. Each entry must have a numeric
     * "resourceSetId", a text "resourceSetName" and a "filesArray".
     */
    private List<PortalResourceSetElement> parseResourceSet(ArrayNode resourceSetsArrayNode, String projectId, String projectName) {
        List<PortalResourceSetElement> portalResourceSetElements = new ArrayList<PortalResourceSetElement>();
        for (int i = 0; i < resourceSetsArrayNode.size(); i++) {
            JsonNode newResourceSetJSON = resourceSetsArrayNode.get(i);
            JacksonUtil.checkIfObject(newResourceSetJSON, "newResourceSetJSON", logger);
            // mandatory
            JsonNode resourceSetIdNode = newResourceSetJSON.get("resourceSetId");
            JacksonUtil.checkIfNumber(resourceSetIdNode, "resourceSetId", logger);
            String resourceSetId = resourceSetIdNode.asText();
            // mandatory
            JsonNode resourceSetNameNode = newResourceSetJSON.get("resourceSetName");
            JacksonUtil.checkIfText(resourceSetNameNode, "resourceSetName", logger);
            String resourceSetName = resourceSetNameNode.asText();
            
            // The element is created before its files are parsed because parseFiles copies the
            // resource set and project ids and names from it.
            PortalResourceSetElement prse = new PortalResourceSetElement(resourceSetId, resourceSetName, projectId, projectName);
            
            JsonNode filesArray = newResourceSetJSON.get("filesArray");
            JacksonUtil.checkIfArray(filesArray, "filesArray", logger);
            
            ArrayNode filesArrayNode = (ArrayNode) filesArray;
            // Appends the filtered files to the list obtained from getPortalFileElements. A
            // resource set with no matching files stays in the result with no file elements.
            prse.getPortalFileElements().addAll(this.parseFiles(filesArrayNode, prse));
            
            portalResourceSetElements.add(prse);
        }
        return portalResourceSetElements;
    }

    /**
     * Every entry must still have a text "fileName", even if it is then filtered out.
     */
    private List<PortalFileElement> parseFiles(ArrayNode filesArray, PortalResourceSetElement prse) {
        List<PortalFileElement> portalFileElements = new ArrayList<PortalFileElement>();
        for (int i = 0; i < filesArray.size(); i++) {
            JsonNode newFileJSON = filesArray.get(i);
            JacksonUtil.checkIfObject(newFileJSON, "newFileJSON", logger);
            // mandatory
            JsonNode filenameNode = newFileJSON.get("fileName");
            JacksonUtil.checkIfText(filenameNode, "fileName", logger);
            String filename = filenameNode.asText();
            
            // Keep only HTTP session files
            if (filename.startsWith("HttpSession_")) {
                PortalFileElement pfe = new PortalFileElement(prse.getResourceSetId(), prse.getResourceSetName(), prse.getProjectId(), prse.getProjectName(), filename);
                portalFileElements.add(pfe);
            }
        }
        return portalFileElements;
    }
    
    /**
     * Reads "measuringAgentsArray" from the root and builds one MeasuringAgent per element. Each
     * element needs an id, an active flag, a description, a host and a port.
     */
    private List<MeasuringAgent> parseMeasuringAgents(JsonNode rootNode) {
        List<MeasuringAgent> measuringAgents = new ArrayList<MeasuringAgent>();
        
        JsonNode measuringAgentsArray = rootNode.get("measuringAgentsArray");
        JacksonUtil.checkIfArray(measuringAgentsArray, "measuringAgentsArray", logger);
        
        ArrayNode measuringAgentsArrayNode = (ArrayNode) measuringAgentsArray;
        
        // The lambda adds to the list declared above, which it can capture because that local is
        // effectively final. Elements are processed in array order.
        measuringAgentsArrayNode.forEach(measuringAgentElement -> {
            JacksonUtil.checkIfObject(measuringAgentElement, "measuringAgent", logger);
            // mandatory
            JsonNode agentIdNode = measuringAgentElement.get("agentId");
            JacksonUtil.checkIfNumber(agentIdNode, "agentId", logger);
            String agentId = agentIdNode.asText();
            // mandatory
            JsonNode agentActiveNode = measuringAgentElement.get("agentActive");
            JacksonUtil.checkIfBoolean(agentActiveNode, "agentActive", logger);
            boolean agentActive = agentActiveNode.asBoolean();
            // mandatory
            JsonNode agentDescriptionNode = measuringAgentElement.get("agentDescription");
            JacksonUtil.checkIfText(agentDescriptionNode, "agentDescription", logger);
            String agentDescription = agentDescriptionNode.asText();
            // mandatory
            JsonNode agentHostNode = measuringAgentElement.get("agentHost");
            JacksonUtil.checkIfText(agentHostNode, "agentHost", logger);
            String agentHost = agentHostNode.asText();
            // mandatory
            JsonNode agentPortNode = measuringAgentElement.get("agentPort");
            JacksonUtil.checkIfNumber(agentPortNode, "agentPort", logger);
            // The numeric port is kept as text so it can be joined into the URL below.
            String agentPort = agentPortNode.asText();
            
            // Host and port are joined with a colon; for example, host "agent.local" and port 8080
            // give "agent.local:8080". The host is used exactly as the portal sent it.
            String url = agentHost + ((agentPort != null && !agentPort.isBlank()) ? (":" + agentPort) : "");
            
            MeasuringAgent measuringAgent = new MeasuringAgent (agentId, agentActive, agentDescription, url);
            
            measuringAgents.add(measuringAgent);
        });
        
        return measuringAgents;
    }
    
    /**
     * Fills in the keys that every request shares. A null or blank token, or a null or blank
     * action, leaves its key out rather than sending an empty value.
     */
    private void addCommonPayload(String authenticationTokenValue, String action, Map<String, Object> payloadMap) {
        // Add the common parts
        if (authenticationTokenValue != null && !authenticationTokenValue.isBlank()) {
            payloadMap.put("authTokenValue", authenticationTokenValue);
        }
        
        if (action != null && !action.isBlank()) {
            payloadMap.put("action", action);
        }
    }
    
    /**
     * Turns a finished payload map into the JSON string used as the POST body. A serialization
     * failure is reported as TransportClientException, so callers see the same exception type as
     * for transport errors.
     */
    private String convertToJson(Map<String, Object> payloadMap) {
        // Convert to JSON
        try {
            // The map is a HashMap, so the order of keys in the generated JSON follows HashMap
            // iteration and is not defined.
            return objectMapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException exception) {
            throw new TransportClientException("An unexpected error occurs while generating JSON payload.", exception);
        }
    }
    
}
