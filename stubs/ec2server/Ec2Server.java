// Stands in for Amazon EC2 (not reachable here): a small server on 127.0.0.1 that answers the EC2 Query API's
// DescribeInstances. It holds accounts (access key and secret key) and the instances it is given, each in one
// account and region; a request must be signed (AWS Signature Version 4) with the account's secret key and gets
// the account's instances in the region it was signed for.
package ec2server;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ec2Server {

    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final List<Stored> instances = new CopyOnWriteArrayList<>();
    private int nextInstance = 1;

    private static final class Stored {
        final String accessKey;
        final String region;
        final Instance instance;

        Stored(String accessKey, String region, Instance instance) {
            this.accessKey = accessKey;
            this.region = region;
            this.instance = instance;
        }
    }

    public Ec2Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        // Plain HTTP, whereas EC2's public endpoints use HTTPS.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addAccount(String accessKey, String secretKey) {
        secrets.put(accessKey, secretKey);
    }

    /** Keeps the instance in the account's region, giving it an id; returns the id. */
    public synchronized String addInstance(String accessKey, String region, Instance instance) {
        String id = String.format(Locale.US, "i-%017x", nextInstance++);
        instance.setInstanceId(id);
        instances.add(new Stored(accessKey, region, instance));
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // EC2's Query API also accepts GET with the parameters in the query string; this stub
            // takes only POST bodies and answers anything else with 400.
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 400, "InvalidParameterValue", "Only POST requests are handled.");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> parameters = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                parameters.put(name, value);
            }

            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String accessKey = authField(authorization, "Credential=", 0);
            String region = authField(authorization, "Credential=", 2);
            String secret = accessKey != null ? secrets.get(accessKey) : null;
            if (secret == null || region == null || !signatureMatches(exchange, parameters, authorization, accessKey,
                    secret, region)) {
                error(exchange, 401, "AuthFailure", "AWS was not able to validate the provided access credentials");
                return;
            }
            // Only Action is read: filters, instance ids, MaxResults and NextToken are ignored, so
            // every instance of the account and region comes back in one page, unlike EC2, which
            // filters and paginates.
            if (!"DescribeInstances".equals(parameters.get("Action"))) {
                error(exchange, 400, "InvalidAction", "The action " + parameters.get("Action") + " is not valid for this web service.");
                return;
            }
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">")
                    .append("<requestId>").append(UUID.randomUUID()).append("</requestId><reservationSet>");
            int reservation = 1;
            for (Stored stored : instances) {
                if (!stored.accessKey.equals(accessKey) || !stored.region.equals(region)) {
                    continue;
                }
                Instance instance = stored.instance;
                // Each instance gets its own reservation, numbered from 1 anew in every response,
                // so reservation ids are not stable; EC2 keeps one reservation per launch, shared
                // by the instances launched together.
                xml.append("<item><reservationId>").append(String.format(Locale.US, "r-%017x", reservation++))
                        .append("</reservationId><instancesSet><item>");
                // Only these fields are written, with nulls left out; EC2 also returns state,
                // image id, launch time and more, which callers here will find absent.
                element(xml, "instanceId", instance.getInstanceId());
                element(xml, "instanceType", instance.getInstanceType());
                xml.append("<placement>");
                element(xml, "availabilityZone", instance.getPlacement().getAvailabilityZone());
                xml.append("</placement>");
                element(xml, "platform", instance.getPlatform());
                element(xml, "architecture", instance.getArchitecture());
                element(xml, "privateIpAddress", instance.getPrivateIpAddress());
                element(xml, "dnsName", instance.getPublicDnsName());
                xml.append("<tagSet>");
                for (Tag tag : instance.getTags()) {
                    xml.append("<item>");
                    element(xml, "key", tag.getKey());
                    element(xml, "value", tag.getValue());
                    xml.append("</item>");
                }
                xml.append("</tagSet></item></instancesSet></item>");
            }
            xml.append("</reservationSet></DescribeInstancesResponse>");
            send(exchange, 200, xml.toString());
        } catch (RuntimeException e) {
            error(exchange, 500, "InternalError", String.valueOf(e.getMessage()));
        }
    }

    /** Signs the same request again with the account's secret key, as the client did, and compares. */
    private static boolean signatureMatches(HttpExchange exchange, Map<String, String> parameters,
                                            String authorization, String accessKey, String secret, String region) {
        String amzDate = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        String host = exchange.getRequestHeaders().getFirst("Host");
        int signedAt = authorization.indexOf("SignedHeaders=");
        if (amzDate == null || host == null || signedAt < 0) {
            return false;
        }
        Date date;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Any parseable X-Amz-Date passes, however stale; EC2 rejects signed requests dated
            // too far from its own clock.
            date = format.parse(amzDate);
        } catch (ParseException e) {
            return false;
        }
        DefaultRequest<Void> request = new DefaultRequest<>("AmazonEC2");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create("http://" + host));
        request.setResourcePath("/");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            request.addParameter(parameter.getKey(), parameter.getValue());
        }
        String signedHeaders = authorization.substring(signedAt + "SignedHeaders=".length()).split(",")[0].trim();
        for (String name : signedHeaders.split(";")) {
            if (!name.equals("host") && !name.equals("x-amz-date")) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    request.addHeader(name, value);
                }
            }
        }
        DatedSigner signer = new DatedSigner(date);
        signer.setServiceName("ec2");
        signer.setRegionName(region);
        signer.sign(request, new BasicAWSCredentials(accessKey, secret));
        return authorization.equals(request.getHeaders().get("Authorization"));
    }

    /** The SDK's signer at the time the request gives. */
    private static final class DatedSigner extends AWS4Signer {
        DatedSigner(Date date) {
            overriddenDate = date;
        }
    }

    /** Part {@code index} of the "/"-separated value after {@code key} in the Authorization header. */
    private static String authField(String authorization, String key, int index) {
        if (authorization == null) {
            return null;
        }
        int at = authorization.indexOf(key);
        if (at < 0) {
            return null;
        }
        String value = authorization.substring(at + key.length()).split(",")[0].trim();
        String[] parts = value.split("/");
        return parts.length > index ? parts[index] : null;
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value == null) {
            return;
        }
        xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error>");
        element(xml, "Code", code);
        element(xml, "Message", message);
        xml.append("</Error></Errors><RequestID>").append(UUID.randomUUID()).append("</RequestID></Response>");
        send(exchange, status, xml.toString());
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
