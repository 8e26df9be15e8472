package com.brabedex.epm.core;

import com.brabedex.epm.config.Configuration;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.FlumeException;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.sink.AbstractSink;

public class MongoDBSink extends AbstractSink implements Configurable {
	  private String myProp;
      private Mongo m;
      private DB db;
	  

	  @Override
	  public void configure(Context context) {
	    String myProp = context.getString("myProp", "defaultValue");

	    // Store myProp for later retrieval
	    this.myProp = myProp;
	  }

	  @Override
	  public void start() {
	    // Connect to the configured MongoDB database
		  try{
			  m = new Mongo(Configuration.configure().getDBIPAddress(),Configuration.configure().getDBPort());
			  db = m.getDB(Configuration.configure().getDBName());
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new FlumeException(e);
		  }
	   }

	  @Override
	  public void stop () {
		  // Disconnect from MongoDB
		  if (m != null)
			  m.close();
		  
	  }

	  @Override
	  public Sink.Status process() throws EventDeliveryException {
	    Sink.Status status = null;

	    // Start transaction
	    Channel ch = getChannel();
	    Transaction txn = ch.getTransaction();
	    txn.begin();
	    try {
	      Event event = ch.take();

	      // Body format: source~target~execTime~responseTime~execTimeL
	      if(event.getBody()!=null){
	    	  StringBuilder msg = new StringBuilder();
	    	  for (int i=0; i < event.getBody().length; i++) {
	    	      char chr = (char) event.getBody()[i];
	    	      msg.append(chr);
	    	  }
	    	  String[] params = msg.toString().split("~");
	    	  DBCollection table = db.getCollection("EPM_TXN_DATA");
			  
			  BasicDBObject document = new BasicDBObject();
			  document.put("source_endpoint", Long.valueOf(params[0]));
			  document.put("target_endpoint", Long.valueOf(params[1]));
			  document.put("execTime", params[2]);
			  document.put("responseTime", Long.valueOf(params[3]));
			  document.put("execTimeL", Long.valueOf(params[4])); //timestamp in long form
			  
			  table.insert(document);
	      }
	      txn.commit();
	      status = Sink.Status.READY;
	    } catch (Throwable t) {
	      // A body with too few fields, or with text where a number belongs, can never be stored:
	      // it is dropped, so that it doesn't block the events behind it in the channel
	      if (t instanceof NumberFormatException || t instanceof ArrayIndexOutOfBoundsException) {
	        t.printStackTrace();
	        txn.commit();
	        return Sink.Status.READY;
	      }
	      txn.rollback();

	      status = Sink.Status.BACKOFF;

	      // re-throw all Errors
	      if (t instanceof Error) {
	        throw (Error)t;
	      }
	    } finally {
	      txn.close();
	    }
	    return status;
	  }
	}
