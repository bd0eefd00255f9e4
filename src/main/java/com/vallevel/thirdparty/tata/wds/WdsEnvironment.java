/*
 * Loads wdsProps.properties from the classpath on each construction and exposes pool sizes,
 * timeouts, the endpoint URL and the MSISDN parameter name. Each numeric setting keeps its field
 * default unless its key is present. WDS_URL is the only required key, and construction fails
 * without it. WdsDataFetcher builds one instance to configure its HTTP client.
 */
package com.vallevel.thirdparty.tata.wds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Connection and endpoint settings read from the WDS properties file.
 */
public  class WdsEnvironment {
	
	/** The Constant envPropsFileName. */
	public static final String envPropsFileName = "wdsProps.properties";
	
	public static final String connectionTimeoutSecPlaceholder = "CONNECTION_TIMEOUT";
	public static final String soTimeoutSecPlaceholder = "SO_TIMEOUT";
	public static final String maxTotalConnectionsPlaceholder = "MAX_TOTAL_CONNECTIONS";
	public static final String defaultMaxConnectionsPerHostPlaceholder = "DEFAULT_MAX_CONNECTIONS_PER_HOST";
	public static final String wdsUrlPlaceholder = "WDS_URL";
	private static final String msisdnParamName = "MDN_PARAM";
	
	
	/**
	 * Defaults used when a key is absent; HttpClient reads both timeouts as milliseconds, so 2000
	 * means two seconds.
	 */
	private int connectionTimeout = 2000;
	private int soTimeout  = 2000;
	private int maxTotalConnections  = 40;
	private int defaultMaxConnectionsPerHost  = 40;
	private String wdsUrl;
	/**
	 * Stays null when MDN_PARAM is absent, which makes the fetcher keep its own default name.
	 */
	private String msisdnParamValue; // mdn


	public WdsEnvironment( ) throws IOException {
		super();
		
		Properties envProps = new Properties();
		
		// If the file is not on the classpath the stream is null and Properties.load throws
		// NullPointerException, so construction fails.
		try (InputStream envStream = WdsEnvironment.class.getClassLoader().getResourceAsStream(envPropsFileName)) {
			envProps.load(envStream);
		}
	
		if (envProps.containsKey(connectionTimeoutSecPlaceholder))
		{
			// A present but non-numeric value, for example "2s", throws NumberFormatException out
			// of the constructor; the same holds for the three keys below.
			connectionTimeout = Integer.valueOf(envProps.getProperty(connectionTimeoutSecPlaceholder));
		}
		if (envProps.containsKey(soTimeoutSecPlaceholder) )
		{
			soTimeout = Integer.valueOf(envProps.getProperty(soTimeoutSecPlaceholder));
		}
		
		if (envProps.containsKey(maxTotalConnectionsPlaceholder) )
		{
			maxTotalConnections = Integer.valueOf(envProps.getProperty(maxTotalConnectionsPlaceholder));
		}
		
		if (envProps.containsKey(defaultMaxConnectionsPerHostPlaceholder) )
		{
			defaultMaxConnectionsPerHost = Integer.valueOf(envProps.getProperty(defaultMaxConnectionsPerHostPlaceholder));
		}
		

		if(envProps.containsKey(msisdnParamName) )
		{
			msisdnParamValue = envProps.getProperty(msisdnParamName);
		}
		
		// A missing URL throws here, so getInstance never stores a fetcher without an endpoint.
		if(envProps.getProperty(wdsUrlPlaceholder) == null){
            throw new RuntimeException("WDS_URL data is missing in " + envPropsFileName + " file. " +
                                       wdsUrlPlaceholder + " value in " + envPropsFileName + " is mandatory for WdsDataFetcher to work.");
        }
		
		
		wdsUrl = envProps.getProperty(wdsUrlPlaceholder);

	}

	/**
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @return the soTimeout
	 */
	public int getSoTimeout() {
		return soTimeout;
	}

	
	/**
	 * @return the wdsUrl
	 */
	public String getWdsUrl() {
		return wdsUrl;
	}
	 
		/**
		 * @return the maxTotalConnections
		 */
		public int getMaxTotalConnections() {
			return maxTotalConnections;
		}

		/**
		 * @return the defaultMaxConnectionsPerHost
		 */
		public int getDefaultMaxConnectionsPerHost() {
			return defaultMaxConnectionsPerHost;
		}

		public String getMsisdnParamValue() {
			return msisdnParamValue;
		}

		
}
