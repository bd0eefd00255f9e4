/*
 * Posts an MSISDN as a single form parameter to a configured WDS endpoint and returns the response
 * body as text, using one shared, lazily built instance. getInstance reads WdsEnvironment once,
 * sets the URL and parameter name, then calls init to build a pooled multithreaded HttpClient.
 * changeConnectionPoolParams reruns init to replace that client. The client reference is read and
 * written only under clientSyncObj, so each getWdsData call uses whichever client was current when
 * it started.
 */
package com.vallevel.thirdparty.tata.wds;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class WdsDataFetcher 
{
	/**
	 * Guards the null check and creation in getInstance so concurrent first calls build only one
	 * instance.
	 */
	private static Object syncObj = new Object();
	private static Object clientSyncObj = new Object();
	/**
	 * Form parameter name for the MSISDN; stays "mdn" unless the properties file sets MDN_PARAM.
	 */
	private String msisdnParamName = "mdn";
	
	private static WdsDataFetcher fetcher ;
	private HttpClient client;
	private String wdsUrl;
	
	private WdsDataFetcher()
	{
	}
	
	/**
	 * Builds a fresh pool and client and swaps the reference; the old client is left as is, so
	 * requests already holding it finish on it.
	 */
	public void changeConnectionPoolParams(int defaultMaxConnectionsPerHost,int maxTotalConnections, int connectionTimeout, int soTimeout)
	{
		init( defaultMaxConnectionsPerHost, maxTotalConnections, connectionTimeout, soTimeout);
	}
	
	private void init(int defaultMaxConnectionsPerHost,
								int maxTotalConnections, int connectionTimeout, int soTimeout)
	{
		MultiThreadedHttpConnectionManager conManager = new MultiThreadedHttpConnectionManager();
		conManager.getParams().setStaleCheckingEnabled(true);
		conManager.getParams().setDefaultMaxConnectionsPerHost(defaultMaxConnectionsPerHost);
		conManager.getParams().setMaxTotalConnections(maxTotalConnections); 
		
		
    	// the manager's own params, so the pool settings above stay when HttpClient replaces their defaults
    	HttpConnectionManagerParams connectionManagerParams = conManager.getParams();
    	connectionManagerParams.setConnectionTimeout(connectionTimeout);
    	connectionManagerParams.setSoTimeout(soTimeout);
    			
		HttpClient client = new HttpClient(conManager);
		
				
		// Zero retries and no resend of already-sent requests, so a failed POST reaches the caller
		// as an IOException at once.
		DefaultHttpMethodRetryHandler retryhandler = new DefaultHttpMethodRetryHandler(0, false); 
		client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryhandler);

		synchronized (clientSyncObj) {
			this.client =client;
		}
		
		
	}
	public static WdsDataFetcher getInstance() throws IOException
	{
		
		// Only the first call that gets valid properties builds the pool; later calls return that
		// instance.
		synchronized (syncObj) {
			
			if (null ==fetcher)
			{
				WdsEnvironment env = new WdsEnvironment();
				fetcher = new WdsDataFetcher();
				fetcher.wdsUrl = env.getWdsUrl();
				if (env.getMsisdnParamValue() != null)
				{
					fetcher.msisdnParamName = env.getMsisdnParamValue();
				}
				fetcher.init(env.getDefaultMaxConnectionsPerHost(),env.getMaxTotalConnections(), env.getConnectionTimeout(), env.getSoTimeout());
				
			}
		}
		return fetcher;
	}
	
	public String getWdsData(String msisdn) throws IOException
	{
		HostConfiguration hcfg = new HostConfiguration();
    	PostMethod postMethod = null;
    	HttpURL httpURL = new HttpURL(wdsUrl);
		hcfg.setHost(httpURL);	

    	postMethod = new PostMethod(wdsUrl);
    	postMethod.setParameter(msisdnParamName, msisdn);
		HttpClient client ;
		// Taken under the lock so a concurrent changeConnectionPoolParams cannot change which
		// client this request uses partway through.
		synchronized (clientSyncObj) {
		  client =this.client;	
		}
		try {
	    	client.executeMethod(hcfg, postMethod);
	    	
	    	return postMethod.getResponseBodyAsString();
		} finally {
			// Returns the pooled connection even when execution or reading the body throws;
			// skipping this would leave connections checked out until the per-host limit is
			// reached.
			postMethod.releaseConnection();
		}
	}
}
