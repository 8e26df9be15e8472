/*
 * Around advice for AccessBrabedexSite.accessHomePage that measures the call's wall-clock time and
 * hands it to a background thread for Flume. The pointcut matches only that exact String method
 * and binds the executing object to targetObj, which the advice body never reads.
 */
package com.brabedex.epm.AOPFacade;

import com.brabedex.epm.FlumeFacade.FlumeWrapperThread;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AspectAccessBrabedexSite {

	// Times the call and reports it to Flume in the background; errors pass through unchanged.
	@Around("execution(String com.brabedex.epm.AOPFacade.AccessBrabedexSite.accessHomePage()) && this(targetObj)")
	public String aroundAccessHomePage(AccessBrabedexSite targetObj, ProceedingJoinPoint thisJoinPoint) throws Throwable {
		// These fixed codes become the first two fields of the Flume record; this aspect reports
		// target code 4.
		String sourceEndpoint = "1";
		String targetEndpoint = "4";
		
		//###### Flume timing code #####
		long millis = System.currentTimeMillis();
		
		//************ PROCEED CALL ****************
		String responseText = (String)thisJoinPoint.proceed();
		//***************************************
		
		long millisNew = System.currentTimeMillis();
		
		// This line is reached only when proceed returns normally, so a call that throws sends no
		// record. The thread is never joined, so the caller gets the text without waiting for the
		// send.
		FlumeWrapperThread flumeWrapperThread = 
				new FlumeWrapperThread(millis, millisNew, sourceEndpoint, targetEndpoint);
		(new Thread(flumeWrapperThread)).start();
		return responseText;
	}
}
