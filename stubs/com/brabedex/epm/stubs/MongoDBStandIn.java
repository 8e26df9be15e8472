/*
 * Stand-in for MongoDB, which these machines lack: mongo-java-server with its in-memory backend,
 * bound to the database host and port of epm.properties, running until the process is stopped.
 * Each file named on the command line (mongoimport-style JSON, one document a line) is loaded
 * first into the collection named after the file, as mongoimport would.
 */
package com.brabedex.epm.stubs;

import com.brabedex.epm.config.Configuration;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MongoDBStandIn {

	public static MongoServer start(String... files) throws IOException {
		Configuration configuration = Configuration.configure();
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(configuration.getDBIPAddress(), configuration.getDBPort());
		
		Mongo m = new Mongo(configuration.getDBIPAddress(), configuration.getDBPort());
		m.setWriteConcern(WriteConcern.ACKNOWLEDGED);
		for (String file : files) {
			String name = new File(file).getName();
			DBCollection collection = m.getDB(configuration.getDBName())
					.getCollection(name.substring(0, name.lastIndexOf('.')));
			for (String line : Files.readAllLines(new File(file).toPath())) {
				collection.insert((DBObject) JSON.parse(line));
			}
		}
		m.close();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args);
		System.out.println("MongoDB stand-in listening on port " + Configuration.configure().getDBPort());
	}
}
