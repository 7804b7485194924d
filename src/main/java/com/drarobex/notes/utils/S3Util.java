/*
 * Lazily builds one Cognito credentials provider, one S3 client and one TransferUtility for each
 * S3Util object and reuses them on later calls. getTransferUtility calls getS3Client, which calls
 * createCredentialsProvider, and that last call also sets the region field the client needs. Only
 * the first call to each getter uses the Context it is given.
 */
package com.drarobex.notes.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class S3Util {
    public static final String TAG = "S3Util";
    private AmazonS3Client s3Client;
    private AWSCredentialsProvider credentialsProvider;
    private TransferUtility transferUtility;
    private Region region;

    private AWSCredentialsProvider createCredentialsProvider(Context context){
	// Region is set on every call, before the null check, so getS3Client can read it right after
	// this returns.
	region = Region.getRegion(Regions.AP_SOUTHEAST_1);
	if (credentialsProvider == null) {
		credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(),
				  "ap-southeast-1:YOUR-IDENTITY-POOL-ID",
				  Regions.AP_SOUTHEAST_1);
	}
	return credentialsProvider;

    }

    public AmazonS3Client getS3Client(Context context) {
	// A new configuration is built on each call but used only when the client is first created.
	// Timeouts are in milliseconds: 100 s to connect and 30 s for socket reads, with up to 4
	// retries on error.
	ClientConfiguration clientConfiguration = new ClientConfiguration();
	clientConfiguration.setMaxErrorRetry(4);
	clientConfiguration.setConnectionTimeout(100000);
	clientConfiguration.setSocketTimeout(30000);
	if (s3Client == null) {
	    // Java evaluates arguments left to right, so createCredentialsProvider runs and sets
	    // region before region is passed; swapping the arguments would pass a null region on the
	    // first call.
	    s3Client = new AmazonS3Client(createCredentialsProvider(context), region, clientConfiguration);
	}
	return s3Client;
    }

    public TransferUtility getTransferUtility(Context context) {
	if (transferUtility == null) {
	    transferUtility = TransferUtility.builder()
		    .context(context)
		    .s3Client(getS3Client(context))
		    .awsConfiguration(new AWSConfiguration(context))
		    .build();
	}
	return transferUtility;
    }

}
