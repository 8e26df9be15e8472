/*
 * Around advice that times AccessNDTVRSSFeed.accessHomePage and passes the start and end times to
 * a background Flume sender. The pointcut targets only that exact method and binds the executing
 * object as targetObj, which stays unused.
 */
package com.brabedex.epm.AOPFacade;

import com.brabedex.epm.FlumeFacade.FlumeWrapperThread;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AspectAccessNDTVRSSFeed {

	// Times the call and reports it to Flume in the background; errors pass through unchanged.
	@Around("execution(String com.brabedex.epm.AOPFacade.AccessNDTVRSSFeed.accessHomePage()) && this(targetObj)")
	public String aroundAccessHomePage(AccessNDTVRSSFeed targetObj, ProceedingJoinPoint thisJoinPoint) throws Throwable {
		// These constant codes become the first two fields of the Flume record; this aspect
		// reports target code 6.
		String sourceEndpoint = "1";
		String targetEndpoint = "6";
		
		//###### Flume timing code #####
		long millis = System.currentTimeMillis();
		
		//************ PROCEED CALL ****************
		String responseText = (String)thisJoinPoint.proceed();
		//***************************************
		
		long millisNew = System.currentTimeMillis();
		
		// This step is skipped when proceed throws, so failed calls leave no record. No join
		// follows, so the response returns without waiting for Flume.
		FlumeWrapperThread flumeWrapperThread = 
				new FlumeWrapperThread(millis, millisNew, sourceEndpoint, targetEndpoint);
		(new Thread(flumeWrapperThread)).start();
		return responseText;
	}
}
