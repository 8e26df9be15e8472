/*
 * Hosts, ports and database name of the Flume agent and MongoDB, read from epm.properties among
 * the main resources. configure reads the file once and hands out the same settings after that.
 */
package com.brabedex.epm.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {
	private static final String flumeIPAddressKey = "flume.agent.IP.address";
	private static final String flumeportKey = "flume.agent.port";
	private static final String dbIPAddressKey = "db.IP.address";
	private static final String dbPortKey = "db.port";
	private static final String dbNameKey = "db.name";
	
	private static Configuration instance = null;
	
	private Properties properties = new Properties();
	
	public static synchronized Configuration configure() throws IOException {
		if(instance == null){
			Configuration configuration = new Configuration();
			try (InputStream in = Configuration.class.getResourceAsStream("/epm.properties")) {
				configuration.properties.load(in);
			}
			instance = configuration;
		}
		return instance;
	}
	
	public String getFlumeIPAddress() {
		return properties.getProperty(flumeIPAddressKey);
	}
	
	public int getFlumePort() {
		return Integer.parseInt(properties.getProperty(flumeportKey));
	}
	
	public String getDBIPAddress() {
		return properties.getProperty(dbIPAddressKey);
	}
	
	public int getDBPort() {
		return Integer.parseInt(properties.getProperty(dbPortKey));
	}
	
	public String getDBName() {
		return properties.getProperty(dbNameKey);
	}
}
