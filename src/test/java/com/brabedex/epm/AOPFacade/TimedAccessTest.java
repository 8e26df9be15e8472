/*
 * Jobs 1 to 4: the woven Access classes fetch through the site stand-in and send their timing
 * records, and FlumeWrapper delivers a text, to a real Avro source on the configured Flume port.
 */
package com.brabedex.epm.AOPFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabedex.epm.FlumeFacade.FlumeSingleton;
import com.brabedex.epm.FlumeFacade.FlumeWrapper;
import com.brabedex.epm.config.Configuration;
import com.brabedex.epm.stubs.SiteProxy;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AvroSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shares one memory channel, one Avro source and one site proxy across all tests; the source
 * listens on the configured Flume address and port, the proxy serves stubs/site, and each test
 * reads what arrived through nextRecord.
 */
public class TimedAccessTest {
	private static MemoryChannel channel = new MemoryChannel();
	private static AvroSource source = new AvroSource();
	private static ServerSocket proxy;

	@BeforeClass
	public static void startAvroSourceAndSites() throws Exception {
		// The channel is configured with default settings before the source is wired to it, so the
		// source's channel processor has a working channel to put into.
		Configurables.configure(channel, new Context());
		ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
		selector.setChannels(Collections.singletonList(channel));
		source.setChannelProcessor(new ChannelProcessor(selector));
		Context context = new Context();
		// The bind address and port come from epm.properties, so any client that builds its
		// connection from the same configuration reaches this source.
		context.put("bind", Configuration.configure().getFlumeIPAddress());
		context.put("port", String.valueOf(Configuration.configure().getFlumePort()));
		Configurables.configure(source, context);
		// The channel starts before the source, so events that arrive as soon as the source
		// listens have somewhere to go.
		channel.start();
		source.start();

		// Port 0 lets the system pick a free port; the http.proxy properties then send this JVM's
		// plain HTTP requests to the proxy instead of the real sites.
		proxy = SiteProxy.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	@AfterClass
	public static void stop() throws Exception {
		source.stop();
		channel.stop();
		proxy.close();
	}

	// The next record that reached the Avro source; the aspects send in the background
	private static String nextRecord() throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so it waits about ten seconds before giving up with
		// null.
		for (int i = 0; i < 100; i++) {
			// Each take runs in its own transaction; the commit removes the event from the
			// channel, and take yields null while the channel is empty.
			Transaction txn = channel.getTransaction();
			txn.begin();
			Event event = channel.take();
			txn.commit();
			txn.close();
			if (event != null)
				return new String(event.getBody(), StandardCharsets.UTF_8);
			Thread.sleep(100);
		}
		return null;
	}

	private static void assertTimedFetch(String text, String siteFile, String endpoints) throws Exception {
		// The site file's lines are joined with nothing between them because the Access classes
		// read with readLine, which drops line breaks.
		assertEquals(String.join("", Files.readAllLines(Paths.get("stubs/site", siteFile))), text);
		// A record reads source~target~formatted time~response time~epoch millis, e.g.
		// "1~4~18-Dec-26 10:00:00.000~250~1797588000000".
		String[] record = nextRecord().split("~");
		assertEquals(endpoints, record[0] + "~" + record[1]);
		// The formatted time must equal the epoch millis of field 4 rendered in the default time
		// zone with the same pattern.
		assertEquals(new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS").format(new Date(Long.parseLong(record[4]))), record[2]);
		assertTrue(Long.parseLong(record[3]) >= 0);
	}

	@Test
	public void vendorHomePageIsFetchedAndTimed() throws Exception {
		assertTimedFetch(new AccessBrabedexSite().accessHomePage(), "index.html", "1~4");
	}

	@Test
	public void ndtvFeedIsFetchedAndTimed() throws Exception {
		assertTimedFetch(new AccessNDTVRSSFeed().accessHomePage(), "NDTV-Cricket", "1~6");
	}

	@Test
	public void googleNewsFeedIsFetchedAndTimed() throws Exception {
		assertTimedFetch(new AccessGoogleNewsRSSFeed().accessHomePage(), "news", "1~5");
	}

	// Each open Flume client runs one call invoker thread
	private static long openFlumeClients() {
		// Counts live threads by name prefix, so clients opened elsewhere in the JVM are counted
		// too.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Flume Avro RPC Client Call Invoker")).count();
	}

	// The thread of a closed client may take a moment to end
	private static void assertNoMoreFlumeClientsThan(long clients) throws InterruptedException {
		// Waits up to 50 checks, 100 ms apart, for the count to drop back.
		for (int i = 0; i < 50 && openFlumeClients() > clients; i++)
			Thread.sleep(100);
		assertTrue(openFlumeClients() <= clients);
	}

	@Test
	public void recordReachesFlumeThroughNewAndSharedClient() throws Exception {
		// The count before sending is the baseline, since other tests may have left clients
		// running.
		long clients = openFlumeClients();
		FlumeWrapper.sendDataToFlume("1~4~18-Dec-26 10:00:00.000~250~1797588000000");
		assertEquals("1~4~18-Dec-26 10:00:00.000~250~1797588000000", nextRecord());
		// the new client is closed once it has sent
		assertNoMoreFlumeClientsThan(clients);
		// The shared client is expected to stay open after sending, so no thread check follows.
		FlumeSingleton.getInstance().sendDataToFlume("1~6~18-Dec-26 10:00:01.000~90~1797588001000");
		assertEquals("1~6~18-Dec-26 10:00:01.000~90~1797588001000", nextRecord());
	}
}
