/*
 * Queries an Elasticsearch index of Reflex server traces through the transport client. The
 * constructor connects, and getTraces pulls every hit of a type in a time window with optional
 * exact-match filters. The other methods count errors, collect error messages, or dump traces to a
 * file, the log or standard output. Every query goes through getTraces, and close must be the last
 * call because it drops the client.
 */
package com.quasato.reflex.test.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

public class TraceAnalyzer {

	private static final Logger logger=LogManager.getLogger();
	protected Client client = null;
	protected String index = null;
	private static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

	public TraceAnalyzer(String elasticSearchServer, String index) {
		
		logger.entry(elasticSearchServer);
		
		try {
			// If the host name cannot be resolved, the error is logged and client stays null, so
			// later queries on this object fail.
			this.client = TransportClient.builder().build()
					.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(elasticSearchServer), 9300));
			this.index = index;
			logger.debug("Connected to trace server : " + elasticSearchServer);
		} catch (UnknownHostException e) {
			logger.error("Unable to connect to ElasticSearch trace server : " + elasticSearchServer);
		}

		logger.exit();
	}
	
	public void close() {
		logger.entry();
		// With the field set to null, any query after close fails with NullPointerException.
		this.client.close();
		this.client = null;
		logger.exit();
	}
	
	public SearchHit[] getTraces(String type, Map<String, String> filters, Date fromDate, Date toDate) {
		
		logger.entry(type, filters, fromDate, toDate);

		// The window [fromIndex, toIndex) always spans 100 hits, and both ends move by 100 per
		// page.
		int fromIndex = 0, toIndex = 100;
		SearchHit[] allHits = null;

		// Fetch the traces page by page until a page is not full
		while (true) {
		
			// Each page is sorted newest first on @timestamp and limited to the time window; from
			// and size give the offset, e.g. the third page asks for hits 200 to 299.
			SearchRequestBuilder searchRequest = this.client.prepareSearch(this.index)
		        										   	.setTypes(type)
		        										   	.setFrom(fromIndex)
		        										   	.setSize(toIndex - fromIndex)
		        										   	.addSort("@timestamp", SortOrder.DESC)        										   	
		        										   	.setQuery(QueryBuilders.rangeQuery("@timestamp").from(SysUtils.formatDate(fromDate, dateFormat))
		        										   			.to(SysUtils.formatDate(toDate, dateFormat)));
			
			// Every filter entry becomes a must term clause, so a hit has to match all of them; an
			// empty map adds no post filter at all.
			BoolQueryBuilder postFilter = QueryBuilders.boolQuery();
			for(Map.Entry<String, String> entry : filters.entrySet()){
				postFilter.must(QueryBuilders.termQuery(entry.getKey(), entry.getValue()));
			}
			if (!filters.isEmpty()) {
				// As a post filter, it narrows the returned hits after the range query has run.
				searchRequest = searchRequest.setPostFilter(postFilter);
			}
		    

		    SearchResponse searchResponse = searchRequest.execute().actionGet();
		    
		    SearchHit[] newHits = searchResponse.getHits().getHits();
		    
		    // Each new page is placed after the hits already collected, keeping the newest-first
		    // order. ArrayUtils.addAll accepts the null of the first pass.
		    allHits = ArrayUtils.addAll(allHits, newHits);
		    
		    // A short page ends paging: 250 matches take three requests returning 100, 100 and 50.
		    // When the total is a multiple of 100, one extra request returns zero hits and stops
		    // the loop.
		    if (newHits.length != 100) {
		    	break;
		    }
		    
		    fromIndex += 100;
		    toIndex += 100;
		}

		return logger.exit(allHits);

	}
	
	public int getErrorTraceNumber(String type, Map<String, String> filters, Date fromDate, Date toDate) {
		
		logger.entry(type, filters, fromDate, toDate);
		// Writes level=error into the caller's map, so the map must be mutable and keeps that
		// entry after the call.
		filters.put("level", "error");
		return logger.exit(getTraces(type, filters, fromDate, toDate).length);

	}
	
	public List<String> getErrorMessages(String type, Map<String, String> filters, Date fromDate, Date toDate) {
		
		logger.entry(type, filters, fromDate, toDate);
		
		List<String> errorMessages = new ArrayList<String>();
		filters.put("level", "error");
		SearchHit[] errorTraces = getTraces(type, filters, fromDate, toDate);
		for (SearchHit errorTrace : errorTraces) {
			// Hits without an errorMsg field are skipped, so the list can be shorter than the
			// error count.
			if (errorTrace.getSource().containsKey("errorMsg")) {
				errorMessages.add(errorTrace.getSource().get("errorMsg").toString());
			}
		}
		return logger.exit(errorMessages);

	}
	
	public void printTraces(String type, Map<String, String> filters, Date fromDate, Date toDate, String outFilePath) {
		
		logger.entry(type, filters, fromDate, toDate);

		File outFile = null;
		PrintStream outStream = null;
		SearchHit[] traces = getTraces(type, filters, fromDate, toDate);
		// The file is opened only when there is something to write; with no traces, no file is
		// created and outStream stays null, which the empty loop and the null check below allow.
		if (traces.length > 0) {
	        try {
	        	outFile = new File(outFilePath);
	        	outStream = new PrintStream(outFile);
	        } catch (FileNotFoundException e) {
	           logger.error("Unable to open file '" + outFilePath + "'");
	           logger.exit();
	           // Returns without writing anything when the file cannot be created.
	           return;
	        }
	        logger.warn("Saving Reflex server traces to : " + outFile.getAbsolutePath());
		}
        
        for (SearchHit trace : traces) {		
    		MapUtils.debugPrint(outStream, "Trace content : ", trace.getSource());
    	}

        if (outStream != null) {
        	outStream.close();
        }

		logger.exit();
	}
	
	public void displayTraces(SearchHit[] traces) {
		
	  	for (SearchHit trace : traces) {		
	  		logger.info("----------------------------------------");
	  		debugPrintTrace(trace);
	  		logger.info("\n");
  		}  		
	}
	
	@SuppressWarnings("unchecked")
	public void debugPrintTrace(SearchHit trace) {
		// Prints to standard output rather than to the logger, so this output ignores the log
		// configuration.
		MapUtils.debugPrint(System.out, "Trace content : ", trace.getSource());
	}
}
