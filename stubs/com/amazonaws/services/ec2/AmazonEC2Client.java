// Stands in for the EC2 client of the AWS SDK for Android (aws-android-sdk-ec2 is not served): DescribeInstances
// as the EC2 Query API has it (a form POST signed with AWS Signature Version 4 for the client's region, an XML
// answer), sent to the client's endpoint. Errors come back as AmazonServiceException with the service's error code.
package com.amazonaws.services.ec2;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.util.HttpUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class AmazonEC2Client extends AmazonWebServiceClient {

    private static final String API_VERSION = "2016-11-15";

    private final AWSCredentials credentials;
    private String regionName = Regions.DEFAULT_REGION.getName();

    public AmazonEC2Client(AWSCredentials credentials) {
        super(new ClientConfiguration());
        this.credentials = credentials;
        setServiceNameIntern("ec2");
        endpointPrefix = "ec2";
        setEndpoint("https://ec2." + regionName + ".amazonaws.com");
    }

    @Override
    public void setRegion(Region region) {
        regionName = region.getName();
        setEndpoint("https://ec2." + regionName + "." + region.getDomain());
    }

    public DescribeInstancesResult describeInstances() {
        return describeInstances(new DescribeInstancesRequest());
    }

    /**
     * This stub adds none of the request's fields (instance IDs, filters, MaxResults, NextToken)
     * as parameters, so each call describes every instance; the SDK client marshals them into the
     * query.
     */
    public DescribeInstancesResult describeInstances(DescribeInstancesRequest describeInstancesRequest) {
        DefaultRequest<DescribeInstancesRequest> request = new DefaultRequest<>(describeInstancesRequest, "AmazonEC2");
        request.addParameter("Action", "DescribeInstances");
        request.addParameter("Version", API_VERSION);
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(endpoint);
        request.setResourcePath("/");
        request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("ec2");
        signer.setRegionName(regionName);
        signer.sign(request, credentials);

        Element root = send(request);
        // The answer's nextToken is not read, so the result never carries a paging token, unlike
        // the SDK's unmarshaller.
        DescribeInstancesResult result = new DescribeInstancesResult();
        Element reservationSet = child(root, "reservationSet");
        for (Element reservationItem : children(reservationSet, "item")) {
            Reservation reservation = new Reservation();
            for (Element instanceItem : children(child(reservationItem, "instancesSet"), "item")) {
                reservation.getInstances().add(readInstance(instanceItem));
            }
            result.getReservations().add(reservation);
        }
        return result;
    }

    /**
     * The request is sent once over HttpURLConnection, with no retries; the SDK client retries
     * throttling and server errors under its retry policy.
     */
    private Element send(DefaultRequest<?> request) {
        byte[] body = HttpUtils.encodeParameters(request).getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.toString().replaceAll("/+$", "") + "/")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (!"Host".equalsIgnoreCase(header.getKey())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = readAll(in);
            Element root = parse(answer);
            if (status >= 400) {
                Element error = child(child(root, "Errors"), "Error");
                AmazonServiceException exception = new AmazonServiceException(text(error, "Message"));
                exception.setErrorCode(text(error, "Code"));
                exception.setStatusCode(status);
                exception.setServiceName("AmazonEC2");
                exception.setErrorType(status >= 500 ? AmazonServiceException.ErrorType.Service
                        : AmazonServiceException.ErrorType.Client);
                exception.setRequestId(text(root, "RequestID"));
                throw exception;
            }
            return root;
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        }
    }

    /**
     * Only these fields and the tags are read; the SDK fills the whole Instance, including its
     * state, launch time, key name and public IP address.
     */
    private static Instance readInstance(Element item) {
        Instance instance = new Instance();
        instance.setInstanceId(text(item, "instanceId"));
        instance.setInstanceType(text(item, "instanceType"));
        instance.getPlacement().setAvailabilityZone(text(child(item, "placement"), "availabilityZone"));
        instance.setPlatform(text(item, "platform"));
        instance.setArchitecture(text(item, "architecture"));
        instance.setPrivateIpAddress(text(item, "privateIpAddress"));
        instance.setPublicDnsName(text(item, "dnsName"));
        for (Element tagItem : children(child(item, "tagSet"), "item")) {
            instance.getTags().add(new Tag(text(tagItem, "key"), text(tagItem, "value")));
        }
        return instance;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    private static Element parse(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new AmazonClientException("Unable to unmarshall response: " + e.getMessage(), e);
        }
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) {
            return list;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element != null ? element.getTextContent() : null;
    }
}
