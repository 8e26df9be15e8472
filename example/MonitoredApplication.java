/*
 * What a monitored application does: it calls the three Access classes, whose woven aspects send
 * one timing record each to the Flume agent, then reads the records back through EPMEngine.
 * Run it as the README says, once the stand-ins and the agent are up.
 */
import com.brabedex.epm.AOPFacade.AccessBrabedexSite;
import com.brabedex.epm.AOPFacade.AccessGoogleNewsRSSFeed;
import com.brabedex.epm.AOPFacade.AccessNDTVRSSFeed;
import com.brabedex.epm.core.EPMEngine;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitoredApplication {

	public static void main(String[] args) throws Exception {
		System.out.println("Vendor home page: " + new AccessBrabedexSite().accessHomePage());
		System.out.println("Google News feed: " + new AccessGoogleNewsRSSFeed().accessHomePage());
		System.out.println("NDTV cricket feed: " + new AccessNDTVRSSFeed().accessHomePage());

		// The aspects send in the background; give the agent time to store the records
		Thread.sleep(5000);

		EPMEngine engine = new EPMEngine();
		System.out.println("Graph series: " + engine.getAllResponseTimesNewLogic("", "", "", ""));
		System.out.println("Statistics: " + engine.getStatsInPlotFormat());
		System.out.println("Streaming graph: " + engine.getAllResponseTimesNewLogicForStreamingGraph());
		System.out.println("Endpoints: " + engine.getEndpointDetails());

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		long now = System.currentTimeMillis();
		System.out.println("Vendor home page, last hour: " + new EPMEngine().getAllResponseTimesNewLogic(
				sdf.format(new Date(now - 3600000)), sdf.format(new Date(now + 60000)), "All", "4"));
	}
}
