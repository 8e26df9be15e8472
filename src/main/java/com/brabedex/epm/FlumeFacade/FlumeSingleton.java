/*
 * Supplies Flume RPC clients built from the host and port in Configuration. getInstance keeps one
 * shared client that it creates on the first call, while getInstance2 builds a new client on every
 * call.
 */
package com.brabedex.epm.FlumeFacade;

import com.brabedex.epm.config.Configuration;

import java.io.IOException;

public class FlumeSingleton{
	private static final String flumeIPAddressKey = "flume.agent.IP.address";
	private static final String flumeportKey = "flume.agent.port";
	
	private static FlumeRpcClientFacade instance = null;
	
	public static synchronized FlumeRpcClientFacade getInstance(){
		
		// The method is synchronized, so only one client is ever created. If init throws
		// IOException, the trace is printed and the failed client is still stored and returned.
		if(instance == null){
			instance = new FlumeRpcClientFacade();
			try {
				instance.init(Configuration.configure().getFlumeIPAddress(), Configuration.configure().getFlumePort());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return instance;
		}
		return instance;
	}
	
	// Creates a fresh client on each call; the shared instance is left untouched.
	public static FlumeRpcClientFacade getInstance2(){
		try{
		System.out.println("pcapca -> sendin to flume2...");
		return new FlumeRpcClientFacade(Configuration.configure().getFlumeIPAddress(), Configuration.configure().getFlumePort());}
		catch(IOException e) {
			// Callers receive null when the client cannot be built.
			e.printStackTrace(); return null;
		}
	}
}
