package com.server.auditor.ssh.client.aws;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Where the app reaches an AWS service: when the system property {@code aws.<service>.endpoint}
 * (e.g. {@code aws.s3.endpoint}) is set, the client talks to that server instead of AWS (S3 with
 * path-style bucket addresses).
 */
public final class AwsEndpoint {

    private AwsEndpoint() {
    }

    public static <T extends AmazonWebServiceClient> T apply(T client, String service) {
        String endpoint = System.getProperty("aws." + service + ".endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            client.setEndpoint(endpoint);
            if (client instanceof AmazonS3Client) {
                ((AmazonS3Client) client).setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
        }
        return client;
    }
}
