package com.server.auditor.ssh.client.aws.hostimport.loader;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.server.auditor.ssh.client.aws.AwsEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the EC2 instances of the keys' account in the region given under "regions" (the default
 * region when it is empty or unknown). A request that AWS refuses or that can not be sent gives
 * null, which the import screen shows as wrong keys.
 */
public class AwsHostsLoader extends AsyncTaskLoader<List<Instance>> {

    private final String accessKey;
    private final String secretKey;
    private final String regionName;

    public AwsHostsLoader(Activity activity, Bundle args) {
        super(activity);
        accessKey = args.getString("access_key");
        secretKey = args.getString("secret_key");
        regionName = args.getString("regions");
    }

    @Override
    public List<Instance> loadInBackground() {
        Region region = !TextUtils.isEmpty(regionName) && Region.getRegion(regionName) != null
                ? Region.getRegion(regionName) : Region.getRegion(Regions.DEFAULT_REGION);
        AmazonEC2Client client = new AmazonEC2Client(new BasicAWSCredentials(accessKey, secretKey));
        client.setRegion(region);
        AwsEndpoint.apply(client, "ec2");
        try {
            DescribeInstancesResult result = client.describeInstances();
            List<Instance> instances = new ArrayList<>();
            for (Reservation reservation : result.getReservations()) {
                instances.addAll(reservation.getInstances());
            }
            return instances;
        } catch (AmazonClientException e) {
            return null;
        }
    }
}
