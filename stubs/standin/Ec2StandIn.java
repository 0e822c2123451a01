// Stand-in (stubs/), not EC2: a local replacement for the EC2 Query API and the agent image list.
package standin;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * EC2 stand-in, not part of the program: a loopback server speaking the EC2 Query protocol
 * (form-encoded POST in, EC2 XML out) for the actions CloudClient sends, and serving the agent
 * image list (the data file) as JSON on GET /images.
 *
 * Everything lives in memory, per region: a default VPC, security groups by name, instances with
 * their tags, and a few unassociated elastic IPs. Requests are accepted only when the access key id
 * in the SigV4 Authorization header is the one given at start; the region is read from its
 * credential scope, and regions that are not enabled by default answer AuthFailure as EC2 does.
 * Terminated instances are listed as shutting-down for a few seconds, then no more.
 */
public class Ec2StandIn {

    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final long SHUTDOWN_MILLIS = 3000;
    /**
     * The region set is fixed, so af-south-1 and any other region outside it always fail
     * authorization here. In EC2 an opt-in region works once the account enables it.
     */
    private static final Set<String> ENABLED_REGIONS = Set.of("us-east-1", "us-east-2", "us-west-1", "us-west-2",
            "ca-central-1", "sa-east-1", "eu-west-1", "eu-west-2", "eu-west-3", "eu-central-1", "eu-north-1",
            "ap-south-1", "ap-northeast-1", "ap-northeast-2", "ap-northeast-3", "ap-southeast-1", "ap-southeast-2");

    private static HttpServer server;

    private final String accessKeyId;
    private final Path dataFile;
    private final Map<String, RegionState> regions = new HashMap<>();
    private final AtomicLong counter = new AtomicLong(1);

    public static void start(int port, String secret, String dataFile) throws Exception {
        Ec2StandIn ec2 = new Ec2StandIn(secret, dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ec2::handle);
        server.start();
        System.out.println("EC2 stand-in on http://127.0.0.1:" + port + " (image list at /images)");
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private Ec2StandIn(String accessKeyId, String dataFile) {
        this.accessKeyId = accessKeyId;
        this.dataFile = Path.of(dataFile);
    }

    private static class EcError extends Exception {
        final int status;
        final String code;

        EcError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class Instance {
        /**
         * New instances are running from the moment they are created, whereas EC2 reports a
         * launched instance as pending first.
         */
        String id, reservationId, imageId, type, groupId, privateIp, publicIp, state = "running";
        Instant launchTime = Instant.now();
        long terminatedAt;
        Map<String, String> tags = new LinkedHashMap<>();
    }

    private static class Address {
        String publicIp, allocationId, associationId, instanceId;
    }

    private class RegionState {
        final String name;
        final String vpcId = "vpc-" + hex(8);
        final Map<String, String> groupIds = new LinkedHashMap<>();
        final Map<String, List<String>> groupRules = new HashMap<>();
        final Map<String, Instance> instances = new LinkedHashMap<>();
        final List<Address> addresses = new ArrayList<>();

        RegionState(String name) {
            this.name = name;
            groupIds.put("default", "sg-" + hex(17));
            groupRules.put("default", new ArrayList<>());
            // Every region starts with two unassociated elastic IPs, whereas in EC2 an address
            // exists only after it has been allocated to the account.
            for (int i = 0; i < 2; i++) {
                Address a = new Address();
                a.publicIp = "198.51.100." + (10 * (regions.size() % 25) + i + 1);
                a.allocationId = "eipalloc-" + hex(17);
                addresses.add(a);
            }
        }

        String dns() {
            return "us-east-1".equals(name) ? "ec2.internal" : name + ".compute.internal";
        }
    }

    private String hex(int length) {
        return String.format("%0" + length + "x", counter.getAndIncrement() * 7919);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String contentType = "text/xml;charset=UTF-8";
        try (exchange) {
            try {
                if ("GET".equals(exchange.getRequestMethod())) {
                    if (!"/images".equals(exchange.getRequestURI().getPath())) {
                        throw new EcError(404, "NotFound", "No such path");
                    }
                    body = imagesJson();
                    contentType = "application/json";
                } else {
                    Map<String, String> p = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String region = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
                    synchronized (this) {
                        body = answer(p.getOrDefault("Action", ""), p, regions.computeIfAbsent(region, RegionState::new));
                    }
                }
            } catch (EcError e) {
                status = e.status;
                body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + e.code + "</Code><Message>"
                        + esc(e.getMessage()) + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
            } catch (RuntimeException e) {
                status = 500;
                body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>InternalError</Code><Message>"
                        + esc(String.valueOf(e)) + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The data file as a JSON array of {region, imageId, imageName, imageVersion}. */
    private String imagesJson() throws IOException {
        return Json.parse(Files.readString(dataFile)).asArray().toString();
    }

    /** Checks the access key id of "AWS4-HMAC-SHA256 Credential=KEY/date/region/ec2/aws4_request, ..." and gives the region. */
    private String authorize(String authorization) throws EcError {
        String failure = "AWS was not able to validate the provided access credentials";
        if (authorization == null || !authorization.contains("Credential=")) {
            throw new EcError(401, "AuthFailure", failure);
        }
        String[] scope = authorization.substring(authorization.indexOf("Credential=") + 11).split("[,\\s]")[0].split("/");
        // Only the access key id in the credential scope is compared with the expected one. The
        // signature is never verified, so any secret is accepted, whereas EC2 checks the SigV4
        // signature and rejects a wrong secret.
        if (scope.length < 5 || !scope[0].equals(accessKeyId) || !ENABLED_REGIONS.contains(scope[2])) {
            throw new EcError(401, "AuthFailure", failure);
        }
        return scope[2];
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Values of prefix.1, prefix.2, ... (or prefix.1.suffix, ...) in order. */
    private static List<String> list(Map<String, String> p, String prefix, String suffix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; p.containsKey(prefix + "." + i + suffix); i++) {
            values.add(p.get(prefix + "." + i + suffix));
        }
        return values;
    }

    private static String required(Map<String, String> p, String name) throws EcError {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new EcError(400, "MissingParameter", "The request must contain the parameter " + name);
        }
        return value;
    }

    private String answer(String action, Map<String, String> p, RegionState r) throws EcError {
        expireTerminated(r);
        StringBuilder x = new StringBuilder();
        switch (action) {
            case "DescribeVpcs" -> {
                boolean isDefault = true;
                for (int i = 1; p.containsKey("Filter." + i + ".Name"); i++) {
                    // Any DescribeVpcs filter name other than is-default is rejected here, though
                    // EC2 accepts many other filter names.
                    if (!"is-default".equals(p.get("Filter." + i + ".Name"))) {
                        throw new EcError(400, "InvalidParameterValue", "The filter '" + p.get("Filter." + i + ".Name") + "' is invalid");
                    }
                    isDefault &= list(p, "Filter." + i + ".Value", "").contains("true");
                }
                x.append("<vpcSet>");
                if (isDefault) {
                    x.append("<item><vpcId>").append(r.vpcId).append("</vpcId><state>available</state><cidrBlock>172.31.0.0/16</cidrBlock>")
                            .append("<isDefault>true</isDefault></item>");
                }
                x.append("</vpcSet>");
            }
            case "DescribeSecurityGroups" -> {
                List<String> names = list(p, "GroupName", "");
                for (String name : names) {
                    if (!r.groupIds.containsKey(name)) {
                        throw new EcError(400, "InvalidGroup.NotFound", "The security group '" + name + "' does not exist in default VPC '" + r.vpcId + "'");
                    }
                }
                List<String> ids = list(p, "GroupId", "");
                x.append("<securityGroupInfo>");
                // A GroupId that matches no group is silently left out of the answer here, while
                // EC2 answers InvalidGroup.NotFound for an unknown group id.
                for (String name : r.groupIds.keySet()) {
                    if ((names.isEmpty() || names.contains(name)) && (ids.isEmpty() || ids.contains(r.groupIds.get(name)))) {
                        x.append("<item><groupId>").append(r.groupIds.get(name)).append("</groupId><groupName>").append(esc(name))
                                .append("</groupName><vpcId>").append(r.vpcId).append("</vpcId><ipPermissions>");
                        for (String rule : r.groupRules.get(name)) {
                            String[] f = rule.split(" ");
                            x.append("<item><ipProtocol>").append(f[0]).append("</ipProtocol><fromPort>").append(f[1]).append("</fromPort><toPort>")
                                    .append(f[2]).append("</toPort><ipRanges><item><cidrIp>").append(f[3]).append("</cidrIp></item></ipRanges></item>");
                        }
                        x.append("</ipPermissions></item>");
                    }
                }
                x.append("</securityGroupInfo>");
            }
            case "CreateSecurityGroup" -> {
                String name = required(p, "GroupName");
                required(p, "GroupDescription");
                if (p.containsKey("VpcId") && !r.vpcId.equals(p.get("VpcId"))) {
                    throw new EcError(400, "InvalidVpcID.NotFound", "The vpc ID '" + p.get("VpcId") + "' does not exist");
                }
                if (r.groupIds.containsKey(name)) {
                    throw new EcError(400, "InvalidGroup.Duplicate", "The security group '" + name + "' already exists for VPC '" + r.vpcId + "'");
                }
                r.groupIds.put(name, "sg-" + hex(17));
                r.groupRules.put(name, new ArrayList<>());
                x.append("<return>true</return><groupId>").append(r.groupIds.get(name)).append("</groupId>");
            }
            case "AuthorizeSecurityGroupIngress" -> {
                String name = p.get("GroupName");
                if (name == null) {
                    name = r.groupIds.entrySet().stream().filter(e -> e.getValue().equals(p.get("GroupId"))).map(Map.Entry::getKey).findFirst().orElse(null);
                }
                if (name == null || !r.groupIds.containsKey(name)) {
                    throw new EcError(400, "InvalidGroup.NotFound", "The security group does not exist");
                }
                for (int i = 1; p.containsKey("IpPermissions." + i + ".IpProtocol"); i++) {
                    String perm = "IpPermissions." + i;
                    for (String cidr : list(p, perm + ".IpRanges", ".CidrIp")) {
                        String rule = p.get(perm + ".IpProtocol") + " " + p.get(perm + ".FromPort") + " " + p.get(perm + ".ToPort") + " " + cidr;
                        if (r.groupRules.get(name).contains(rule)) {
                            throw new EcError(400, "InvalidPermission.Duplicate", "the specified rule \"" + rule + "\" already exists");
                        }
                        r.groupRules.get(name).add(rule);
                    }
                }
                x.append("<return>true</return>");
            }
            case "RunInstances" -> {
                String imageId = required(p, "ImageId");
                if (!imageExists(r.name, imageId)) {
                    throw new EcError(400, "InvalidAMIID.NotFound", "The image id '[" + imageId + "]' does not exist");
                }
                List<String> groups = list(p, "SecurityGroupId", "");
                for (String group : groups) {
                    if (!r.groupIds.containsValue(group)) {
                        throw new EcError(400, "InvalidGroup.NotFound", "The security group '" + group + "' does not exist in VPC '" + r.vpcId + "'");
                    }
                }
                int count = Integer.parseInt(required(p, "MaxCount"));
                if (Integer.parseInt(required(p, "MinCount")) < 1 || count < 1) {
                    throw new EcError(400, "InvalidParameterValue", "MinCount and MaxCount must be at least 1");
                }
                String reservationId = "r-" + hex(17);
                // The owner id is a fixed number here, whereas EC2 returns the id of the calling
                // account.
                x.append("<reservationId>").append(reservationId).append("</reservationId><ownerId>123456789012</ownerId><instancesSet>");
                for (int i = 0; i < count; i++) {
                    Instance in = new Instance();
                    long n = counter.getAndIncrement();
                    in.id = "i-" + hex(17);
                    in.reservationId = reservationId;
                    in.imageId = imageId;
                    in.type = p.getOrDefault("InstanceType", "m1.small");
                    // Only the first SecurityGroupId is kept for each instance, whereas EC2
                    // attaches every group listed in the request.
                    in.groupId = groups.isEmpty() ? r.groupIds.get("default") : groups.get(0);
                    in.privateIp = "172.31." + (n / 250 % 250) + "." + (n % 250 + 4);
                    in.publicIp = "203.0.113." + (n % 250 + 1);
                    r.instances.put(in.id, in);
                    instanceXml(x, r, in);
                }
                x.append("</instancesSet>");
            }
            case "CreateTags" -> {
                List<String> ids = list(p, "ResourceId", "");
                for (String id : ids) {
                    // Only instance ids can be tagged here, while EC2 tags many other resource
                    // types as well.
                    if (!r.instances.containsKey(id)) {
                        throw new EcError(400, "InvalidID", "The ID '" + id + "' is not valid");
                    }
                }
                for (String id : ids) {
                    for (int i = 1; p.containsKey("Tag." + i + ".Key"); i++) {
                        r.instances.get(id).tags.put(p.get("Tag." + i + ".Key"), p.getOrDefault("Tag." + i + ".Value", ""));
                    }
                }
                x.append("<return>true</return>");
            }
            case "DescribeInstances" -> describeInstances(x, p, r);
            case "TerminateInstances" -> {
                List<String> ids = list(p, "InstanceId", "");
                for (String id : ids) {
                    if (!r.instances.containsKey(id)) {
                        throw new EcError(400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
                    }
                }
                x.append("<instancesSet>");
                for (String id : ids) {
                    Instance in = r.instances.get(id);
                    x.append("<item><instanceId>").append(id).append("</instanceId><currentState><code>32</code><name>shutting-down</name></currentState>")
                            .append("<previousState><code>").append(stateCode(in.state)).append("</code><name>").append(in.state).append("</name></previousState></item>");
                    if (in.terminatedAt == 0) {
                        in.state = "shutting-down";
                        in.terminatedAt = System.currentTimeMillis();
                    }
                }
                x.append("</instancesSet>");
            }
            case "DescribeAddresses" -> {
                x.append("<addressesSet>");
                for (Address a : r.addresses) {
                    x.append("<item><publicIp>").append(a.publicIp).append("</publicIp><allocationId>").append(a.allocationId)
                            .append("</allocationId><domain>vpc</domain>");
                    if (a.associationId != null) {
                        x.append("<associationId>").append(a.associationId).append("</associationId><instanceId>").append(a.instanceId)
                                .append("</instanceId><privateIpAddress>").append(r.instances.get(a.instanceId).privateIp).append("</privateIpAddress>");
                    }
                    x.append("</item>");
                }
                x.append("</addressesSet>");
            }
            case "AssociateAddress" -> {
                String allocationId = required(p, "AllocationId");
                Instance in = r.instances.get(required(p, "InstanceId"));
                Address a = r.addresses.stream().filter(e -> e.allocationId.equals(allocationId)).findFirst()
                        .orElseThrow(() -> new EcError(400, "InvalidAllocationID.NotFound", "The allocation ID '" + allocationId + "' does not exist"));
                if (in == null || !"running".equals(in.state)) {
                    throw new EcError(400, "InvalidInstanceID", "The instance '" + p.get("InstanceId") + "' is not in a valid state for this operation");
                }
                if (a.associationId != null && !"true".equals(p.get("AllowReassociation"))) {
                    throw new EcError(400, "Resource.AlreadyAssociated", "resource " + allocationId + " is already associated with associate-id " + a.associationId);
                }
                for (Address previous : r.addresses) {
                    if (in.id.equals(previous.instanceId)) {
                        previous.associationId = null;
                        previous.instanceId = null;
                    }
                }
                a.associationId = "eipassoc-" + hex(17);
                a.instanceId = in.id;
                in.publicIp = a.publicIp;
                x.append("<return>true</return><associationId>").append(a.associationId).append("</associationId>");
            }
            default -> throw new EcError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + action + "Response xmlns=\"" + NS + "\"><requestId>" + UUID.randomUUID()
                + "</requestId>" + x + "</" + action + "Response>";
    }

    private void describeInstances(StringBuilder x, Map<String, String> p, RegionState r) throws EcError {
        List<Instance> matching = new ArrayList<>();
        List<String> ids = list(p, "InstanceId", "");
        for (Instance in : r.instances.values()) {
            boolean match = ids.isEmpty() || ids.contains(in.id);
            for (int i = 1; p.containsKey("Filter." + i + ".Name"); i++) {
                String name = p.get("Filter." + i + ".Name");
                List<String> values = list(p, "Filter." + i + ".Value", "");
                if (name.startsWith("tag:")) {
                    match &= values.contains(in.tags.get(name.substring(4)));
                } else if ("instance-state-name".equals(name)) {
                    match &= values.contains(in.state);
                } else {
                    // DescribeInstances understands only tag: filters and instance-state-name, and
                    // rejects any other name, whereas EC2 accepts many more filter names.
                    throw new EcError(400, "InvalidParameterValue", "The filter '" + name + "' is invalid");
                }
            }
            if (match) {
                matching.add(in);
            }
        }
        int max = matching.size();
        if (p.containsKey("MaxResults")) {
            max = Integer.parseInt(p.get("MaxResults"));
            if (max < 5 || max > 1000 || !ids.isEmpty()) {
                throw new EcError(400, "InvalidParameterValue", "MaxResults must be between 5 and 1000 and not be combined with instance IDs");
            }
        }
        int from = 0;
        if (p.containsKey("NextToken")) {
            try {
                from = Integer.parseInt(p.get("NextToken").substring(5));
            } catch (RuntimeException e) {
                throw new EcError(400, "InvalidParameterValue", "Invalid value '" + p.get("NextToken") + "' for nextToken");
            }
        }
        int to = Math.min(matching.size(), from + max);
        x.append("<reservationSet>");
        String reservation = null;
        for (Instance in : matching.subList(Math.min(from, to), to)) {
            if (!in.reservationId.equals(reservation)) {
                x.append(reservation == null ? "" : "</instancesSet></item>").append("<item><reservationId>").append(in.reservationId)
                        .append("</reservationId><ownerId>123456789012</ownerId><instancesSet>");
                reservation = in.reservationId;
            }
            instanceXml(x, r, in);
        }
        x.append(reservation == null ? "" : "</instancesSet></item>").append("</reservationSet>");
        if (to < matching.size()) {
            x.append("<nextToken>page-").append(to).append("</nextToken>");
        }
    }

    private void instanceXml(StringBuilder x, RegionState r, Instance in) {
        boolean running = "running".equals(in.state);
        x.append("<item><instanceId>").append(in.id).append("</instanceId><imageId>").append(esc(in.imageId))
                .append("</imageId><instanceState><code>").append(stateCode(in.state)).append("</code><name>").append(in.state)
                .append("</name></instanceState><privateDnsName>ip-").append(in.privateIp.replace('.', '-')).append('.').append(r.dns())
                .append("</privateDnsName><dnsName>");
        if (running) {
            x.append("ec2-").append(in.publicIp.replace('.', '-')).append('.').append(r.name).append(".compute.amazonaws.com");
        }
        // The availability zone is always the region name plus "a", whereas EC2 places instances
        // across the region's zones.
        x.append("</dnsName><instanceType>").append(esc(in.type)).append("</instanceType><launchTime>").append(in.launchTime)
                .append("</launchTime><placement><availabilityZone>").append(r.name).append("a</availabilityZone></placement>")
                .append("<privateIpAddress>").append(in.privateIp).append("</privateIpAddress>");
        if (running) {
            x.append("<ipAddress>").append(in.publicIp).append("</ipAddress>");
        }
        x.append("<groupSet><item><groupId>").append(in.groupId).append("</groupId></item></groupSet><tagSet>");
        in.tags.forEach((k, v) -> x.append("<item><key>").append(esc(k)).append("</key><value>").append(esc(v)).append("</value></item>"));
        x.append("</tagSet></item>");
    }

    private static int stateCode(String state) {
        return switch (state) {
            case "pending" -> 0;
            case "running" -> 16;
            case "shutting-down" -> 32;
            default -> 48;
        };
    }

    /** Terminated instances give back their elastic IP and drop out of the lists after a few seconds. */
    private void expireTerminated(RegionState r) {
        long now = System.currentTimeMillis();
        for (Address a : r.addresses) {
            Instance in = a.instanceId == null ? null : r.instances.get(a.instanceId);
            if (in == null || in.terminatedAt != 0) {
                a.associationId = null;
                a.instanceId = null;
            }
        }
        // Three seconds after termination an instance vanishes from every answer and is never
        // reported as terminated, whereas EC2 moves it to the terminated state and keeps listing
        // it for a while.
        r.instances.values().removeIf(in -> in.terminatedAt != 0 && now - in.terminatedAt > SHUTDOWN_MILLIS);
    }

    private boolean imageExists(String region, String imageId) throws EcError {
        try {
            for (JsonValue image : Json.parse(Files.readString(dataFile)).asArray()) {
                if (region.equals(image.asObject().getString("region", "")) && imageId.equals(image.asObject().getString("imageId", ""))) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new EcError(500, "InternalError", "image list unreadable: " + e.getMessage());
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
