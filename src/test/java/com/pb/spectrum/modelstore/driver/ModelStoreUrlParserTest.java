/*
 * Checks how ModelStoreUrlParser sorts jdbc:spectrum URLs and turns them into Teiid URLs. Before
 * each test the g1.server.conf.dir system property points at a fresh temporary directory, and
 * afterwards its earlier value is put back, so a configuration file written by one test never
 * reaches another. Internal URLs take their port from that directory and their host from the info
 * properties. External URLs carry their own host and port.
 */
package com.pb.spectrum.modelstore.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pb.spectrum.modelstore.driver.ModelStoreUrlParser.UrlType;

public class ModelStoreUrlParserTest {
	private static final String CONF_DIR = "g1.server.conf.dir";
	
	@TempDir
	Path confDir;
	/**
	 * Holds null when the property was unset; System.setProperty rejects a null value, so
	 * restoreConfDir clears the property instead.
	 */
	private String savedConfDir;
	
	@BeforeEach
	public void setConfDir() {
		savedConfDir = System.getProperty(CONF_DIR);
		System.setProperty(CONF_DIR, confDir.toString());
	}
	
	@AfterEach
	public void restoreConfDir() {
		if(savedConfDir == null) {
			System.clearProperty(CONF_DIR);
		} else {
			System.setProperty(CONF_DIR, savedConfDir);
		}
	}
	
	private static String parse(String url, Properties info) {
		return new ModelStoreUrlParser(url, info).parse();
	}
	
	private static Properties host(String host) {
		Properties info = new Properties();
		info.setProperty("host", host);
		return info;
	}
	
	@Test
	public void internalUrlTakesPortFromConfigFileAndHostFromInfo() throws IOException {
		// The file sets port 31443 and info sets host dbhost, so both show up in the expected URL.
		Files.write(confDir.resolve("spectrum-container.properties"), "spectrum.metadata.jdbc.port=31443\n".getBytes());
		assertEquals("jdbc:teiid:myvds@mm://dbhost:31443", parse("jdbc:spectrum:myvds", host("dbhost")));
	}
	
	@Test
	public void internalUrlDefaults() {
		// no configuration file: default port; empty or absent host: localhost
		assertEquals("jdbc:teiid:myvds@mm://localhost:32750", parse("jdbc:spectrum:myvds", host("")));
		assertEquals("jdbc:teiid:myvds@mm://localhost:32750", parse("jdbc:spectrum:myvds", new Properties()));
	}
	
	@Test
	public void externalUrl() {
		assertEquals("jdbc:teiid:myvds@mm://myhost:31000", parse("jdbc:spectrum::myhost:31000/myvds", new Properties()));
		// With no port given, the external form falls back to 32750, the same default the internal
		// form uses.
		assertEquals("jdbc:teiid:myvds@mm://myhost:32750", parse("jdbc:spectrum::myhost/myvds", new Properties()));
	}
	
	@Test
	public void externalUrlRejections() {
		Properties info = new Properties();
		// Each URL breaks the external form once: text before the second colon, an empty host, no
		// "/vds" part, a non-numeric port, or a semicolon.
		assertNull(parse("jdbc:spectrum:container:myhost:31000/myvds", info));
		assertNull(parse("jdbc:spectrum:::31000/myvds", info));
		assertNull(parse("jdbc:spectrum::myhost:31000", info));
		assertNull(parse("jdbc:spectrum::myhost:abc/myvds", info));
		assertNull(parse("jdbc:spectrum::myhost:31000;myvds", info));
		assertNull(parse("jdbc:spectrum::myhost:31000/;", info));
	}
	
	@Test
	public void urlTypes() {
		Properties info = new Properties();
		assertEquals(UrlType.INTERNAL_CLIENT, new ModelStoreUrlParser("jdbc:spectrum:myvds", info).getUrlType());
		assertEquals(UrlType.EXTERNAL_CLIENT, new ModelStoreUrlParser("jdbc:spectrum::myhost:31000/myvds", info).getUrlType());
		// Other JDBC URLs are typed NONE, and parse returns null for them.
		assertEquals(UrlType.NONE, new ModelStoreUrlParser("jdbc:teiid:myvds@mm://myhost:31000", info).getUrlType());
		assertNull(parse("jdbc:teiid:myvds@mm://myhost:31000", info));
	}
}
