/*
 * Jobs 5 to 10: MongoDBSink stores what a Flume channel holds, and EPMEngine reads records of the
 * sink's document form back from the MongoDB stand-in as graph series, streaming text, statistics
 * and endpoints.
 */
package com.brabedex.epm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabedex.epm.config.Configuration;
import com.brabedex.epm.stubs.MongoDBStandIn;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import de.bwaldvogel.mongo.MongoServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.TreeMap;

import org.apache.flume.Context;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EPMEngineTest {
	private static MongoServer server;
	private static DB db;

	@BeforeClass
	public static void startMongoDB() throws Exception {
		server = MongoDBStandIn.start("src/main/resources/EPM_ENDPOINT_MASTER.json");
		Configuration configuration = Configuration.configure();
		db = new Mongo(configuration.getDBIPAddress(), configuration.getDBPort()).getDB(configuration.getDBName());
	}

	@AfterClass
	public static void stopMongoDB() {
		server.shutdownNow();
	}

	// Four records in MongoDBSink's form: EP_1_4 at .500 of seconds 0, 2 and 3, EP_1_6 at second 1
	@Before
	public void insertRecords() throws Exception {
		// Emptying the collection first keeps every test on exactly the four records below.
		db.getCollection("EPM_TXN_DATA").remove(new BasicDBObject());
		insert(4, "18-Dec-26 10:00:00.500", 100);
		insert(6, "18-Dec-26 10:00:01.500", 300);
		insert(4, "18-Dec-26 10:00:02.500", 200);
		insert(4, "18-Dec-26 10:00:03.500", 150);
	}

	private static void insert(long targetEndpoint, String execTime, long responseTime) throws Exception {
		BasicDBObject document = new BasicDBObject("source_endpoint", 1L);
		document.put("target_endpoint", targetEndpoint);
		document.put("execTime", execTime);
		document.put("responseTime", responseTime);
		// execTimeL is execTime parsed in the default time zone, so the two fields always name the
		// same instant.
		document.put("execTimeL", new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS").parse(execTime).getTime());
		db.getCollection("EPM_TXN_DATA").insert(document);
	}

	@Test
	public void sinkStoresEachEventDropsBadOnesAndBacksOffOnNoEvent() throws Exception {
		// The sink test clears the collection again so the count of 1 below counts only what the
		// sink stored.
		db.getCollection("EPM_TXN_DATA").remove(new BasicDBObject());
		MemoryChannel channel = new MemoryChannel();
		Configurables.configure(channel, new Context());
		channel.start();
		// Both events go in one committed transaction so the sink can take them in order.
		Transaction txn = channel.getTransaction();
		txn.begin();
		channel.put(EventBuilder.withBody("not a record", StandardCharsets.UTF_8));
		channel.put(EventBuilder.withBody("1~4~18-Dec-26 10:00:00.000~250~1797588000000", StandardCharsets.UTF_8));
		txn.commit();
		txn.close();

		MongoDBSink sink = new MongoDBSink();
		sink.setChannel(channel);
		sink.configure(new Context());
		sink.start();
		// a record that can't be read is dropped, not left to block the one behind it
		assertEquals(Sink.Status.READY, sink.process());
		// The second call stores the valid record.
		assertEquals(Sink.Status.READY, sink.process());
		// The third finds the channel empty and reports BACKOFF.
		assertEquals(Sink.Status.BACKOFF, sink.process());
		sink.stop();

		assertEquals(1, db.getCollection("EPM_TXN_DATA").count());
		DBObject document = db.getCollection("EPM_TXN_DATA").findOne();
		assertEquals(1L, document.get("source_endpoint"));
		assertEquals(4L, document.get("target_endpoint"));
		assertEquals("18-Dec-26 10:00:00.000", document.get("execTime"));
		assertEquals(250L, document.get("responseTime"));
		assertEquals(1797588000000L, document.get("execTimeL"));
	}

	// The driver runs one monitor thread for each open client
	private static long openMongoClients() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("cluster-")).count();
	}

	// The thread of a closed client may take a moment to end
	private static void assertNoMoreMongoClientsThan(long clients) throws InterruptedException {
		for (int i = 0; i < 50 && openMongoClients() > clients; i++)
			Thread.sleep(100);
		assertTrue(openMongoClients() <= clients);
	}

	@Test
	public void latestRecordsGiveOneSeriesPerInteraction() throws Exception {
		long clients = openMongoClients();
		// Each series begins with its colour and holds one slot per x-axis point, empty where that
		// interaction has no record at that time, so EP_1_6 holds 300 only in the second slot.
		assertEquals("{EP_1_4=[A66EDD, 100, , 200, 150], EP_1_6=[F6BD0F, , 300, , ], pointsInXAxis=["
				+ "18-Dec-26 10:00:00.500, 18-Dec-26 10:00:01.500, 18-Dec-26 10:00:02.500, 18-Dec-26 10:00:03.500]}",
				new EPMEngine().getAllResponseTimesNewLogic("", "", "All", "All").toString());
		// The engine's client must be closed once the result is built, leaving no more monitor
		// threads than before.
		assertNoMoreMongoClientsThan(clients);
	}

	@Test
	public void timeWindowAndTargetEndpointFilterRecords() {
		// Of EP_1_4's records at 00.500, 02.500 and 03.500 only 02.500 lies between 10:00:01 and
		// 10:00:03; EP_1_6's record at 01.500 lies in the window but target 4 excludes it.
		assertEquals("{EP_1_4=[A66EDD, 200], pointsInXAxis=[18-Dec-26 10:00:02.500]}",
				new EPMEngine().getAllResponseTimesNewLogic("18-Dec-2026 10:00:01", "18-Dec-2026 10:00:03", "1", "4").toString());
	}

	@Test
	public void streamingGraphTextHoldsLabelsAndSeries() {
		// Labels and values are comma-separated in x-axis order, and the two series are divided by
		// "|", with an empty value wherever a series has no record at that point.
		assertEquals("&label=18-Dec-26 10:00:00.500,18-Dec-26 10:00:01.500,18-Dec-26 10:00:02.500,18-Dec-26 10:00:03.500"
				+ "&value=100,,200,150|,300,,", new EPMEngine().getAllResponseTimesNewLogicForStreamingGraph());
	}

	@Test
	public void statisticsOfLastGraphCall() {
		EPMEngine engine = new EPMEngine();
		// The statistics come from the preceding graph call, which with empty filters takes both
		// series.
		engine.getAllResponseTimesNewLogic("", "", "", "");
		// For EP_1_4 the values 100, 200 and 150 give min 100, max 200, average 450/3 = 150.0 and
		// a 90th percentile of 200; the TreeMap fixes the key order for the comparison.
		assertEquals("{EP_1_4=Min: 100 Max: 200 90th Percentile: 200 Avg: 150.0, "
				+ "EP_1_6=Min: 300 Max: 300 90th Percentile: 300 Avg: 300.0}",
				new TreeMap(engine.getStatsInPlotFormat()).toString());
	}

	@Test
	public void activeEndpointsOnly() throws Exception {
		// An endpoint with status 0 is added so the expected map shows it is left out.
		db.getCollection("EPM_ENDPOINT_MASTER").insert(new BasicDBObject("endpoint_id", 9L)
				.append("endpoint_desc", "Retired endpoint").append("endpoint_status", 0));
		long clients = openMongoClients();
		assertEquals("{1=Monitored application, 4=Vendor home page, 5=Google News RSS feed, 6=NDTV cricket RSS feed}",
				new EPMEngine().getEndpointDetails().toString());
		assertNoMoreMongoClientsThan(clients);
	}

	@Test
	public void mainPrintsDateFormatRoundTrip() {
		// System.out is swapped for a buffer and restored in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			EPMEngine.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The printed lines are split on any line break so the check works on every platform.
		String[] lines = printed.toString().split("\\R");
		long original = Long.parseLong(lines[0].substring("Original Time is ".length()));
		long roundTrip = Long.parseLong(lines[2].substring("Time after one cycle of date format ".length()));
		assertEquals(lines[1].substring("Formatted Original Time is ".length()),
				lines[3].substring("Formatted Time after one cycle of date format ".length()));
		assertEquals("Diff in millisecs is " + (original - roundTrip), lines[4]);
		// A round trip through the date format must lose something under one second and never move
		// the time forward.
		assertTrue(original - roundTrip >= 0 && original - roundTrip < 1000);
	}
}
