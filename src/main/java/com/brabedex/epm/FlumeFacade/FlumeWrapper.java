/*
 * Static entry point that FlumeWrapperThread uses to push one text record to Flume through
 * FlumeSingleton.
 */
package com.brabedex.epm.FlumeFacade;

public class FlumeWrapper{

	/**
	 * Sends the given record to the Flume agent through a new client.
	 * @param content
	 */
	public static void sendDataToFlume(String content){
		FlumeSingleton.getInstance2().sendDataToFlume(content);
	}

	private static void closeFlume(){
		FlumeSingleton.getInstance().cleanUp();
	}
}
