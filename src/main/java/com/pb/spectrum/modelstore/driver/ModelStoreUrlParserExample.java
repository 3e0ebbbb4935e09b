package com.pb.spectrum.modelstore.driver;

import java.util.Properties;

/**
 * Example: prints the type and the Teiid URL of a model store URL.
 * Usage: ModelStoreUrlParserExample url [host]
 */
public class ModelStoreUrlParserExample {
	public static void main(String[] args) {
		Properties info = new Properties();
		if(args.length > 1) {
			info.setProperty("host", args[1]);
		}
		// The URL argument is required (no arguments means args[0] throws
		// ArrayIndexOutOfBoundsException), while the host is optional.
		ModelStoreUrlParser parser = new ModelStoreUrlParser(args[0], info);
		System.out.println(parser.getUrlType());
		System.out.println(parser.parse());
	}
}
