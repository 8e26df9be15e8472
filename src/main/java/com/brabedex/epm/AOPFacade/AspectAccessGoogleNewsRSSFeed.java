/*
 * Wraps AccessGoogleNewsRSSFeed.accessHomePage with timing and sends the result to Flume on a new
 * thread. The pointcut matches only that String method and binds the running object to targetObj,
 * which the body does not use.
 */
package com.brabedex.epm.AOPFacade;

import com.brabedex.epm.FlumeFacade.FlumeWrapperThread;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AspectAccessGoogleNewsRSSFeed {

	// Times the call and reports it to Flume in the background; errors pass through unchanged.
	@Around("execution(String com.brabedex.epm.AOPFacade.AccessGoogleNewsRSSFeed.accessHomePage()) && this(targetObj)")
	public String aroundAccessHomePage(AccessGoogleNewsRSSFeed targetObj, ProceedingJoinPoint thisJoinPoint) throws Throwable {
		// These fixed codes are the record's leading source and target fields; this aspect reports
		// target code 5, which sets its records apart from the other aspects.
		String sourceEndpoint = "1";
		String targetEndpoint = "5";
		
		//###### Flume timing code #####
		long millis = System.currentTimeMillis();
		
		//************ PROCEED CALL ****************
		String responseText = (String)thisJoinPoint.proceed();
		//***************************************
		
		long millisNew = System.currentTimeMillis();
		
		// This runs only after a normal return from proceed, so exceptions produce no record. The
		// started thread is not awaited, so the fetched text goes back to the caller at once.
		FlumeWrapperThread flumeWrapperThread = 
				new FlumeWrapperThread(millis, millisNew, sourceEndpoint, targetEndpoint);
		(new Thread(flumeWrapperThread)).start();
		return responseText;
	}
}
