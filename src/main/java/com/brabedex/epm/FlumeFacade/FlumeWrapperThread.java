/*
 * A Runnable that formats one timing sample and sends it through FlumeWrapper, so the aspects can
 * report from a separate thread.
 */
package com.brabedex.epm.FlumeFacade;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FlumeWrapperThread implements Runnable{
	
	long startTime = 0;
	long endTime = 0;
	String sourceEndpoint = "";
	String targetEndpoint = "";
	public FlumeWrapperThread(long startTime, long endTime, String sourceEndpoint, String targetEndpoint){
		this.startTime = startTime;
		this.endTime = endTime;
		this.sourceEndpoint = sourceEndpoint;
		this.targetEndpoint = targetEndpoint;
	}
	public void run() {
		// Each run builds its own formatter, so threads never share one SimpleDateFormat. Example:
		// start 1000, end 1250 and endpoints 1 and 4 produce 1~4~<formatted start>~250~1000.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
		String s = sdf.format(new Date(startTime));
		FlumeWrapper.sendDataToFlume(sourceEndpoint+"~"+targetEndpoint+"~"+s
				+"~"+(endTime-startTime)+"~"+startTime);
	}
}
