package com.brabedex.epm.core;

import com.brabedex.epm.config.Configuration;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EPMEngine {

	int totalNumberOfSeries = 0;

	// Colour assigned to each graph series, in order of first appearance, again from the first
	// after the tenth
	String[] allColors = { "A66EDD", "F6BD0F", "C70FAB", "F6BD0F", "F6BD0F",
			"F6BD0F", "F6BD0F", "F6BD0F", "F6BD0F", "F6BD0F" };

	long TIME_WINDOW_FOR_ALERT_DATA = 5;
	long THRESHOLD_RESPONSE_TIME_FOR_ALERT_DATA = 40;

	// This Map stores the Strings required for Graph
	Map allResponseTimes = new HashMap();

	// Sum of all response time per interaction
	Map interactionsResponseTimeSum = new HashMap();

	// Count of interactions response time record per interaction
	Map interactionsResponseTimeCount = new HashMap();

	// Store the response times with out stubbing them (like adding
	// 'interaction keys' and '' for missing data)
	// and so easy to calc min,max etc,.
	Map responseTimesWithoutStubbing = new HashMap();

	// Aggregates of response times for source endpoints
	Map alertResponseTimeSumForSourceEndpoints = new HashMap();

	Map alertResponseTimeCountForSourceEndpoints = new HashMap();

	// Aggregates of response times for target endpoints
	Map alertResponseTimeSumForTargetEndpoints = new HashMap();

	Map alertResponseTimeCountForTargetEndpoints = new HashMap();

	// Aggregates of response times for interactions
	Map alertResponseTimeSumForInteractions = new HashMap();

	Map alertResponseTimeCountForInteractions = new HashMap();

	private List fetchDataFromDB(String startTime, String endTime,
			String sourceEndpointInp, String targetEndpointInp) {

		System.out.println("inside EPMEngine -> " + startTime + endTime
				+ sourceEndpointInp + targetEndpointInp);

		Mongo m = null;
		List<DBObject> dbObjs = new ArrayList<DBObject>();

		try {
			// connect to mongo
			m = new Mongo(Configuration.configure().getDBIPAddress(),
					Configuration.configure().getDBPort());

			// Connect to the configured db
			DB db = m.getDB(Configuration.configure().getDBName());

			// Get transaction data from (EPM_TXN_DATA) collection
			DBCollection txnDataCollection = db
					.getCollection("EPM_TXN_DATA");

			DBCursor txnDataObjectsCur = null;

			// --->>>Check for the Time window selection from user in Statistics
			// Graph
			if (startTime != null && startTime.trim().length() != 0
					&& endTime != null && endTime.trim().length() != 0) {

				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd-MMM-yyyy HH:mm:ss");
				Long startTimeL = sdf.parse(startTime).getTime();
				Long endTimeL = sdf.parse(endTime).getTime();

				System.out.println("EPMEngine -> Start Time " + startTime);
				System.out.println("EPMEngine -> End Time " + endTime);

				System.out.println("EPMEngine -> Start Time " + startTimeL);
				System.out.println("EPMEngine -> End Time " + endTimeL);

				BasicDBObject finalQuery = new BasicDBObject();

				// Fetching records with execTimeL between (start_time
				// and end_time)
				BasicDBObject query1 = new BasicDBObject("execTimeL",
						new BasicDBObject("$gt", startTimeL));
				BasicDBObject query2 = new BasicDBObject("execTimeL",
						new BasicDBObject("$lt", endTimeL));

				BasicDBObject query3 = null, query4 = null;

				// User selected a specific sourceEndpoint (not 'All')
				if (sourceEndpointInp != null
						&& sourceEndpointInp.trim().length() > 0
						&& !sourceEndpointInp.equals("All"))
					query3 = new BasicDBObject("source_endpoint",
							Integer.valueOf(sourceEndpointInp));

				// User selected a specific targetEndpoint (not 'All')
				if (targetEndpointInp != null
						&& targetEndpointInp.trim().length() > 0
						&& !targetEndpointInp.equals("All"))
					query4 = new BasicDBObject("target_endpoint",
							Integer.valueOf(targetEndpointInp));

				List queries = new ArrayList();
				queries.add(query1);
				queries.add(query2);

				if (query3 != null)
					queries.add(query3);

				if (query4 != null)
					queries.add(query4);

				finalQuery.put("$and", queries);
				txnDataObjectsCur = txnDataCollection.find(finalQuery).sort(
						new BasicDBObject("execTimeL", -1));
			} else {

				// No time window given, so just fetch the latest records
				// based on logic of limit
				txnDataObjectsCur = txnDataCollection.find()
						.sort(new BasicDBObject("execTime", -1)).limit(60);

			}

			// Convert result set of Objects into DBObject's
			dbObjs = txnDataObjectsCur.toArray();

		} catch (Exception e) {
			System.out.println(e);
		} finally {
			if (m != null)
				m.close();
		}

		return dbObjs;
	}

	public String getAllResponseTimesNewLogicForStreamingGraph() {

		StringBuffer sb = new StringBuffer();

		sb.append("&label=");
		Map allResponseTimesNewLogic = getAllResponseTimesNewLogic("", "", "",
				"");

		List tsList = (List) allResponseTimesNewLogic.get("pointsInXAxis");

		boolean firstEntry = true;
		for (Iterator iterator = tsList.iterator(); iterator.hasNext();) {
			String timeStamp = (String) iterator.next();
			if (firstEntry) {
				firstEntry = false;
				sb.append(timeStamp);
			} else
				sb.append(",").append(timeStamp);

		}

		boolean firstDataset = true;

		for (Iterator itr = allResponseTimesNewLogic.keySet().iterator(); itr
				.hasNext();) {

			String key = (String) itr.next();
			List rtList = (List) allResponseTimesNewLogic.get(key);
			if (key.startsWith("EP_")) {
				if (firstDataset) {
					firstDataset = false;
					sb.append("&value=");
				} else {
					sb.append("|");
				}

				// The first element of each series is its colour, so skip it
				firstEntry = true;
				for (int l = 0; l < rtList.size() - 1; l++) {

					String value = (String) rtList.get(l + 1);

					if (firstEntry) {
						firstEntry = false;
						sb.append(value);
					} else
						sb.append(",").append(value);

				}
			}

		}

		return sb.toString();
	}

	/*
	 * Returns a map with one entry per interaction (key "EP_<source>_<target>"),
	 * whose list starts with the series colour followed by the response time
	 * for each exec_time ("" where the interaction has no value for that
	 * exec_time), plus "pointsInXAxis" holding the exec_times of the records.
	 */

	public Map getAllResponseTimesNewLogic(String startTime, String endTime,
			String sourceEndpointInp, String targetEndpointInp) {

		Map returnMap = new TreeMap();
		Map tmpMapOfWithExecTimeAsKey = new TreeMap();
		Map uniqueInteractions = new TreeMap();

		List srcEndpoints = new ArrayList();
		List targetEndpoints = new ArrayList();
		List execTimes = new ArrayList();
		List responseTimes = new ArrayList();

		try {

			List<DBObject> dbObjs = fetchDataFromDB(startTime, endTime,
					sourceEndpointInp, targetEndpointInp);

			for (int i = dbObjs.size() - 1; i >= 0; i--) {
				DBObject txnDataObject = dbObjs.get(i);
				String srcEndpoint = txnDataObject.get("source_endpoint")
						.toString();
				String targetEndpoint = txnDataObject.get("target_endpoint")
						.toString();
				String execTime = txnDataObject.get("execTime").toString();
				String responseTime = txnDataObject.get("responseTime")
						.toString();

				execTimes.add(execTime);
				srcEndpoints.add(srcEndpoint);
				targetEndpoints.add(targetEndpoint);
				responseTimes.add(responseTime);

				uniqueInteractions.put("EP_" + srcEndpoint + "_"
						+ targetEndpoint, "");

				// Get the Map for current execution time
				Map mapOfInteractionAndResponseTime = (TreeMap) tmpMapOfWithExecTimeAsKey
						.get(execTime);
				if (mapOfInteractionAndResponseTime == null)
					mapOfInteractionAndResponseTime = new TreeMap();

				// Find the interaction and store it in the Map for response
				// times
				String interaction = srcEndpoint + "_" + targetEndpoint;
				mapOfInteractionAndResponseTime.put("EP_" + interaction,
						responseTime);

				// Store the response time in separate Map , It is useful for
				// calc of stats
				List nonStubbedResponseTimes = (ArrayList) responseTimesWithoutStubbing
						.get("EP_" + interaction);
				if (nonStubbedResponseTimes == null)
					nonStubbedResponseTimes = new ArrayList();
				nonStubbedResponseTimes.add(new Long(responseTime));
				responseTimesWithoutStubbing.put("EP_" + interaction,
						nonStubbedResponseTimes);

				// Store the sum of Response times for current interaction
				Long currentSum = (Long) interactionsResponseTimeSum.get("EP_"
						+ interaction);
				if (currentSum == null)
					interactionsResponseTimeSum.put("EP_" + interaction,
							Long.valueOf(responseTime));
				else
					interactionsResponseTimeSum.put("EP_" + interaction,
							currentSum + Long.valueOf(responseTime));

				// Store the count of Response times for current interaction
				Integer currentCount = (Integer) interactionsResponseTimeCount.get("EP_"
						+ interaction);
				if (currentCount == null)
					interactionsResponseTimeCount.put("EP_" + interaction, 1);
				else
					interactionsResponseTimeCount.put("EP_" + interaction,
							currentCount + 1);

				// Set the Map against the exec time
				tmpMapOfWithExecTimeAsKey.put(execTime,
						mapOfInteractionAndResponseTime);
			}

			/*
			 * For all the exec_time's(first level map(tmpMapOfWithExecTimeAsKey)
			 * one Map each) , if even one interaction is missed place "" as
			 * value
			 */
			for (Iterator iterator = uniqueInteractions.keySet().iterator(); iterator
					.hasNext();) {

				String interactionKey = (String) iterator.next();

				for (Iterator iterator2 = tmpMapOfWithExecTimeAsKey.keySet()
						.iterator(); iterator2.hasNext();) {
					Map mapOfInteractionAndResponseTime = (TreeMap) tmpMapOfWithExecTimeAsKey
							.get(iterator2.next());

					if (mapOfInteractionAndResponseTime.get(interactionKey) == null) {
						mapOfInteractionAndResponseTime.put(interactionKey, "");
					}

				}

			}

			int seriesCount = 0;

			/*
			 * Form the return map from the Map with exec_times as key
			 * (tmpMapOfWithExecTimeAsKey)
			 */
			for (Iterator iterator2 = tmpMapOfWithExecTimeAsKey.keySet()
					.iterator(); iterator2.hasNext();) {

				Map mapOfInteractionAndResponseTime = (TreeMap) tmpMapOfWithExecTimeAsKey
						.get(iterator2.next());

				for (Iterator iterator1 = mapOfInteractionAndResponseTime
						.keySet().iterator(); iterator1.hasNext();) {

					String interaction = (String) iterator1.next();
					String responseTime = (String) mapOfInteractionAndResponseTime
							.get(interaction);

					List responseTimesTmp = (List) returnMap.get(interaction);
					if (responseTimesTmp == null) {
						responseTimesTmp = new ArrayList();
						responseTimesTmp.add(allColors[seriesCount++ % allColors.length]);
					}
					responseTimesTmp.add(responseTime);
					returnMap.put(interaction, responseTimesTmp);

				}

			}

			returnMap.put("pointsInXAxis", execTimes);

		} catch (Exception e) {
			e.printStackTrace();
		}

		allResponseTimes = returnMap;

		return returnMap;
	}

	/*
	 * Min: <min> Max: <max> 90th Percentile: <percentile> Avg: <avg>
	 */
	public Map getStatsInPlotFormat() {
		Map mapOfInteractionAndStats = new HashMap();

		/*
		 * After getting all the interactions and their data, calc the
		 * Min,Max,90 percentile and Avg for each interaction and convert into
		 * the place holder format
		 */

		for (Iterator iterator = responseTimesWithoutStubbing.keySet()
				.iterator(); iterator.hasNext();) {
			String interaction = (String) iterator.next();

			if (interaction.startsWith("EP_")) {
				List responseTimes = (ArrayList) responseTimesWithoutStubbing
						.get(interaction);

				// Sort the list to find the min,max and percentile
				Collections.sort(responseTimes);

				StringBuffer sb = new StringBuffer();

				int size = responseTimes.size();

				// The element at this position of the sorted list is treated
				// as the 90 percentile of the interaction
				int percentilePos = Double.valueOf(
						((float) size) * 0.90).intValue();

				Long min = (Long) responseTimes.get(0);

				Long max = (Long) responseTimes.get(size - 1);

				Long percentile = (Long) responseTimes.get(percentilePos);

				Float avg = (((Long) interactionsResponseTimeSum.get(interaction))
						.floatValue())
						/ (((Integer) interactionsResponseTimeCount
								.get(interaction)).floatValue());

				sb.append("Min: ").append(min).append(" Max: ").append(max)
						.append(" 90th Percentile: ").append(percentile)
						.append(" Avg: ").append(avg);

				mapOfInteractionAndStats.put(interaction, sb.toString());

			}
		}

		return mapOfInteractionAndStats;
	}

	public TreeMap getEndpointDetails() {
		TreeMap hm = new TreeMap();
		Mongo m = null;
		try {

			m = new Mongo(Configuration.configure().getDBIPAddress(),
					Configuration.configure().getDBPort());
			DB db = m.getDB(Configuration.configure().getDBName());

			// Active endpoints from collection EPM_ENDPOINT_MASTER
			DBCollection epMaster = db
					.getCollection("EPM_ENDPOINT_MASTER");

			BasicDBObject findObj = new BasicDBObject("endpoint_status",
					new Integer(1));
			DBCursor alertData = epMaster.find(findObj);

			List<DBObject> dbObjs = alertData.toArray();

			System.out.println("************** Endpoint count " + dbObjs.size());

			for (Iterator iterator = dbObjs.iterator(); iterator.hasNext();) {

				DBObject dbObject = (DBObject) iterator.next();
				Long endpointId = (Long) dbObject.get("endpoint_id");
				String endpointDesc = (String) dbObject.get("endpoint_desc");

				hm.put(endpointId, endpointDesc);

			}

			return hm;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (m != null)
				m.close();
		}
		return hm;

	}

	public static void main(String[] args) {

		long now = System.currentTimeMillis();

		System.out.println("Original Time is " + now);

		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");

		String startTimeStr = sdf1.format(new Date(now));

		System.out.println("Formatted Original Time is " + startTimeStr);

		SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");

		try {
			Long startTimeL = sdf2.parse(startTimeStr).getTime();

			System.out.println("Time after one cycle of date format "
					+ startTimeL);

			System.out.println("Formatted Time after one cycle of date format "
					+ sdf1.format(new Date(startTimeL)));

			System.out.println("Diff in millisecs is " + (now - startTimeL));
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

}
