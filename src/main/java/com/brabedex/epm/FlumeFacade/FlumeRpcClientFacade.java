/*
 * A client of a Flume agent's Avro source, built on Flume's own RPC client. Each text goes as the
 * body of one event, in UTF-8; cleanUp closes the connection.
 */
package com.brabedex.epm.FlumeFacade;

import java.nio.charset.StandardCharsets;

import org.apache.flume.EventDeliveryException;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.EventBuilder;

public class FlumeRpcClientFacade {
	private RpcClient client;
	
	public FlumeRpcClientFacade() {
	}
	
	public FlumeRpcClientFacade(String hostname, int port) {
		init(hostname, port);
	}
	
	public void init(String hostname, int port) {
		this.client = RpcClientFactory.getDefaultInstance(hostname, port);
	}
	
	public void sendDataToFlume(String data) {
		try {
			client.append(EventBuilder.withBody(data, StandardCharsets.UTF_8));
		} catch (EventDeliveryException e) {
			e.printStackTrace();
		}
	}
	
	public void cleanUp() {
		client.close();
	}
}
