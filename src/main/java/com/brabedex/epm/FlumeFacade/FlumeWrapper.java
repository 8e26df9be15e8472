/*
 * Static entry point that FlumeWrapperThread uses to push one text record to Flume through
 * FlumeSingleton.
 */
package com.brabedex.epm.FlumeFacade;

public class FlumeWrapper{

	/**
	 * Sends the given record to the Flume agent through a new client, which is closed after.
	 * @param content
	 */
	public static void sendDataToFlume(String content){
		FlumeRpcClientFacade client = FlumeSingleton.getInstance2();
		client.sendDataToFlume(content);
		client.cleanUp();
	}

	private static void closeFlume(){
		FlumeSingleton.getInstance().cleanUp();
	}
}
