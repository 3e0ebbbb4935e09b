package com.pb.spectrum.modelstore.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.teiid.jdbc.JDBCURL;

public class ModelStoreUrlParser {
	//jdbc:spectrum: is the prefix for model store URL
	private static final String URL_PREFIX = "jdbc:spectrum:";
	private static final String URL_PROPERTY_SEPARATOR = ":";
	//jdbc:teiid is the prefix for internal (ie server) teiid URL
	private static final String TEIID_URL_PREFIX = "jdbc:teiid:";
	//@mm:// is the prefix for the host on a internal teiid URL
	private static final String TEIID_HOST_URL_PREFIX = "@mm://";
	//configuration file
	private static final String METADATA_CONF_FILE = "spectrum-container.properties";
	//port used when none is specified in the spectrum-container.properties
	// file of the modelStore.
	private static final String DEFAULT_PORT = "32750";
	private static final String METADATA_PORT_PROPERTY = "spectrum.metadata.jdbc.port";
	private static final String HOST = "host";
	// host used when the connection properties don't provide any host info
	private static final String LOCALHOST = "localhost";
	
	private String url;
	private Properties info;
	private String host;
	private String port = DEFAULT_PORT;
	private String vdsName;
	
	public ModelStoreUrlParser(String url, Properties info) {
		this.url = url;
		this.info = info;
	}
	
	public static enum UrlType {
		INTERNAL_CLIENT, EXTERNAL_CLIENT, NONE;
	}
	
	/**
	 * Entry method parse the URL based on its type
	 * @return parse URL in case of proper type to always return to client
	 * teiid JDBC URL
	 * if not then a null will be returned
	 */
	public String parse() {
		final UrlType type = getUrlType();
		if(type == UrlType.INTERNAL_CLIENT) {
			return parseInternalUrl();
		} else if (type == UrlType.EXTERNAL_CLIENT) {
			return parseExternalUrl();
		}
		// A URL without the "jdbc:spectrum:" prefix yields null.
		return null;
	}
	
	/**
	 * Returns the URL type based on the format of URL token
	 */
	public UrlType getUrlType() {
		// "jdbc:spectrum:vds" with no further ':' is the internal form. Any later ':' makes it
		// external.
		if(url.startsWith(URL_PREFIX)) {
			String sub = url.substring(URL_PREFIX.length(), url.length());
			if(sub.contains(URL_PROPERTY_SEPARATOR)) {
				return UrlType.EXTERNAL_CLIENT;
			} else {
				return UrlType.INTERNAL_CLIENT;
			}
		}
		return UrlType.NONE;
	}
	
	/**
	 * Parse the internal URL
	 * 1. Should be called when URL is of internal type
	 * while internal type means client is inside Spectrum container
	 */
	public String parseInternalUrl() {
		StringBuilder token = new StringBuilder();
		int pos = URL_PREFIX.length();
		nextToken(url, pos, token);
		vdsName = token.toString();
		
        // Read the port from the configuration file.
		Properties systemProperties = System.getProperties();
		// If this property is unset, confDir is null and the file name is resolved against the
		// working directory.
		final String confDir = systemProperties.getProperty("g1.server.conf.dir");
        final File configFile = new File(confDir, METADATA_CONF_FILE);
        FileInputStream configFileInputStream = null;
		try 
		{
			configFileInputStream = new FileInputStream(configFile);
			Properties properties = new Properties();
			properties.load(configFileInputStream);
			port = properties.getProperty(METADATA_PORT_PROPERTY, DEFAULT_PORT);
		} 
		catch (IOException e)
		{
			port = DEFAULT_PORT;
		} 
		finally
		{
			try 
			{
				if (configFileInputStream != null)
				{
					configFileInputStream.close();
				}
			} 
			catch (IOException e)
			{
				// A failure on close also falls back to the default, even if a port was already
				// read.
				port = DEFAULT_PORT;
			}
		}
		
		// check host name is specified other than default localhost
		host = info.getProperty(HOST);
		// An absent or empty "host" property falls back to localhost.
		host = (null != host && !host.isEmpty()) ? host : LOCALHOST;
		
		// now since (vds, host, port) all ready, lets construct the URL
		return createTeiidUrl(vdsName, host, port);
	}
	
	public String parseExternalUrl() {
		StringBuilder token = new StringBuilder();
		int pos = URL_PREFIX.length();
		
		// First find the container name
		pos = nextToken(url, pos, token);
		
		// The external form has an empty container name, so it must start with "jdbc:spectrum::".
		// Anything before that second ':' is rejected.
		if(token.length() > 0) {
			return null;
		}

		// Now get the host
		pos = nextToken(url, pos, token);
		host = token.toString();
		if(host == null || host.length() == 0) {
			return null;
		}
		
		// The host token ends at a ':', '/' or ';', or at the end of the URL. A port is read only
		// when the host ended with ':' and more text follows. Otherwise the default port is used.
		if(url.charAt(pos-1) == ':' && pos < url.length()) {
            // now get the port
            pos = nextToken(url, pos, token);
            
            try {
                port = String.valueOf(Integer.parseInt(token.toString()));
            } catch(NumberFormatException e) {
                return null;
            }
		}
		
		if(url.charAt(pos-1) == '/' && pos < url.length()) {
			pos = nextToken(url, pos, token);
			vdsName = token.toString();
			if(vdsName == null) {
				return null;
			}
		} else {
			return null;
		}
		
		// now since (vds, host, port) all ready, lets construct the URL
		return createTeiidUrl(vdsName, host, port);
	}
	
	/**
	 * Reads from pos up to the next ':', ';' or '/', or to the end of the URL. The token is left
	 * in token, without the separator. The returned position is just after that separator, and a
	 * "//" is consumed as one. The result is pos-1 only when the loop ran out.
	 */
	private static int nextToken(String url, int pos, StringBuilder token) {
		final char firstSep = ':', altSep = '/', secondSep = ';';
		token.setLength(0);
		boolean inQuote = false;
		for(; pos < url.length();) {
			char ch = url.charAt(pos++);
			if (!inQuote) {
				if (ch == firstSep || ch == secondSep) {
					break;
				}
				if (ch == altSep) {
					if(pos < url.length() && url.charAt(pos) == altSep)
						pos++;
					break;
				}
			}
			token.append(ch);
		}
		
		return pos;
	}
	
	/**
	 * Creates the teiid URL string based on host, port and vdsName
	 * for validity of the final string its checked through teiid type
	 *
	 */
	private String createTeiidUrl(String vdsName, String host, String port) {
		String teiidUrl = TEIID_URL_PREFIX+vdsName+TEIID_HOST_URL_PREFIX+host+URL_PROPERTY_SEPARATOR+port;
		// ensure the constructed URL is valid for teiid
		if(JDBCURL.acceptsUrl(teiidUrl) != null) {
			return teiidUrl;
		}
		return null;
	}
}
