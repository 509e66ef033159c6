/*
 * Collects per-placement ad event reports as JSON objects and sends them through
 * BBBAds.sendReport. Reporters live in a static registry, where getReporter finds them
 * case-insensitively or creates one on first use. A report goes through three steps: createReport
 * opens it, addAttemptedNetwork appends entries to its "attempted" array, and finalizeReport moves
 * it from the open list to the finished list and flushes. A reporter holds at most one open report
 * per placement ID. onCreate empties the registry, and onStop flushes every registered reporter.
 */
package com.dradavex.ads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBBReporter {
  
  private static final String LOG_TAG = "BBBReporter";
  /**
   * Registry shared by getReporter, flushAllEvents and onCreate; reporters built with the public
   * constructor directly are not in it and are not flushed by flushAllEvents.
   */
  private static List<BBBReporter> reporters_ = new ArrayList<BBBReporter>();
  
  /**
   * Open reports are matched by their "placement" field with a linear search in
   * findReportByPlacement.
   */
  private List<JSONObject> openReports = null;
  private List<JSONObject> finishedReports = null;
  
  private String name;
  private String type;
  private String key;
  /**
   * Static, so it applies to every reporter, but it is read only inside createReport: reports
   * opened before setIsTestUser(true) never get the "tester" flag.
   */
  private static boolean isTestUser = false;

  public BBBReporter(String reporterName) {
    BBBLogger.log(2, LOG_TAG, "Create reporter: " + reporterName);
    
    name = reporterName;
    // Type and key are the first two arguments of every BBBAds.sendReport call from this reporter;
    // setType and setKey affect all later flushes, including reports finished earlier but not yet
    // sent.
    type = "ad_report";
    key = "ad_data";
    
    openReports = new ArrayList<JSONObject>();
    finishedReports = new ArrayList<JSONObject>();
  }
  
  /**
   * Name comparison ignores case, so "Video" and "video" return the same instance.
   */
  public static BBBReporter getReporter(String reporterName) {
    Iterator<BBBReporter> iterator = reporters_.iterator();
    while(iterator.hasNext()) {
      BBBReporter reporter = iterator.next();
      if(reporter.name.equalsIgnoreCase(reporterName)) {
        BBBLogger.log(3, LOG_TAG, "Found reporter: " + reporterName);
        return reporter;
      }
    }
    
    BBBReporter reporter = new BBBReporter(reporterName);
    reporters_.add(reporter);
    return reporter;
  }
  
  public static void flushAllEvents() {
    BBBLogger.log(3, LOG_TAG, "Flushing all events");
    for(BBBReporter reporter : reporters_) {
      reporter.flushEventCache();
    }
  }
  
  public static void setIsTestUser(boolean isTester){
    BBBLogger.log(3, LOG_TAG, "Setting as test user: " + isTester);
    isTestUser = isTester;
  }
  
  public void setType(String value){
    this.type = value;
  }
  
  public void setKey(String value){
    this.key = value;
  }
  
  public void createReport(String event, String placementID){
    BBBLogger.log(2, LOG_TAG, this.name + ": createReport: " + event + " for placement: " + placementID);
    
    // if there's already an open report, we can't make another
    if(this.findReportByPlacement(placementID) != null)
      return;
    
    // The mediation ID is copied at creation time; the empty "attempted" array is what
    // addAttemptedNetwork later appends to.
    JSONObject data = new JSONObject();
    
    try {
      data.put("event", event);
      data.put("placement", placementID);
      data.put("mediationid", BBBMediator.mediationID);
      data.put("attempted", new JSONArray());
      
      if(isTestUser) {
        data.put("tester", true);
      }
      
      this.openReports.add(data);
      
      BBBLogger.log(4, LOG_TAG, "Report created with data: " + data.toString());
    }
    catch(JSONException e){
      BBBLogger.log(2, LOG_TAG, "something happened while trying to create a report: "
              + e.toString());
    }
  }
  
  /**
   * Each entry holds the network name plus, when an event is given, its code and every key of its
   * data copied flat into the entry. With no open report for the placement, the lookup yields
   * null, the resulting exception is caught and logged, and nothing is recorded.
   */
  public void addAttemptedNetwork(String placementID, String networkName, BBBNetworkEvent networkEvent) {
    BBBLogger.log(3, LOG_TAG, this.name + ": addAttemptedNetwork: " + networkName + " for placement: " + placementID);
    
    JSONObject report = this.findReportByPlacement(placementID);
    
    try {
    	JSONObject data = new JSONObject();
		data.put("network", networkName);
		if(networkEvent != null) { // some NetworkEvents are just flags and don't have a code/data
			data.put("code", networkEvent.getCode());
	    	JSONObject networkEventData = networkEvent.getData();
	    	Iterator iter =  networkEventData.keys();
	    	
	    	while(iter.hasNext()) {
				String key = (String) iter.next();
				// Data keys sit beside "network" and "code", so a data key of the same name
				// overwrites those values.
				data.put(key, networkEventData.get(key) ); 
	    	}
		}
    	
      report.getJSONArray("attempted").put(data);
      
      BBBLogger.log(4, LOG_TAG, "Attempted Network added with Data: " + data.toString());
    }
    catch(Exception e){
      BBBLogger.log(2, LOG_TAG, "failed to add a network to the list of attempts: " + e.toString());
    }
  }
  
  public boolean hasOpenReport(String placementID) {
    boolean foundReport = this.findReportByPlacement(placementID) != null;
    
    BBBLogger.log(3, LOG_TAG, this.name + " Has open report?: " + foundReport);
    return foundReport;
  }
  
  /**
   * The report is removed from the open list before the network fields are merged in, and an empty
   * or null network name leaves "network" unset. Event data is merged into the top level of the
   * report, so a key such as "placement" replaces the stored value. The immediate flush means the
   * finished list is normally empty again after this returns.
   */
  public void finalizeReport(String placementID, String networkName, BBBNetworkEvent networkEvent) {
    if(networkName == null)
      networkName = "";
    
    BBBLogger.log(3, LOG_TAG, this.name + ": finalizeReport with placement: " + placementID + " and network: " + networkName);
    JSONObject report = this.findReportByPlacement(placementID);
    
    try{
      BBBLogger.log(3, LOG_TAG, "size of open reports: " + this.openReports.size());
    
      this.openReports.remove(report);
      if(!networkName.isEmpty()) {
        report.put("network", networkName);
      }
      
      if(networkEvent != null) { // some NetworkEvents are just flags and don't have a code/data
    		report.put("code", networkEvent.getCode());
        JSONObject networkEventData = networkEvent.getData();
        Iterator iter =  networkEventData.keys();
        
        while(iter.hasNext()) {
      		String key = (String) iter.next();
      		report.put(key, networkEventData.get(key));
        }
      }
      
      BBBLogger.log(3, LOG_TAG, "size of open reports after finalize: " + this.openReports.size());
      
    
      this.finishedReports.add(report);
      this.flushEventCache();
      
    }catch(Exception e){
      BBBLogger.log(2, LOG_TAG, "failed trying to finalize a report: " + e.toString());
    }
  }
  
  /**
   * Sends each finished report as a JSON string, then clears the list, so every report is sent
   * once per flush.
   */
  public void flushEventCache() {
    if(this.finishedReports != null && this.finishedReports.size() == 0) {
      BBBLogger.log(3, LOG_TAG, "not flushing " + this.name + " because it contains no reports");
      return;
    }
    
    BBBLogger.log(3, LOG_TAG, this.name + ": flushing event cache, size: " + finishedReports.size());
    
    for(JSONObject event : finishedReports) {
      BBBAds.sendReport(this.type, this.key, event.toString());
    }
    finishedReports.clear();
  }
  
  /**
   * Matching here is exact and case-sensitive, unlike reporter names. Returns the first match, or
   * null when none exists. A report without a "placement" string throws JSONException, which ends
   * the whole search with null.
   */
  private JSONObject findReportByPlacement(String placementID) {
    try{
      for(JSONObject report : this.openReports) {
        if(report.getString("placement").equals(placementID)) {
          BBBLogger.log(3, LOG_TAG, "Report Found with placement: " + placementID);
          return report;
        }
      }
    }catch(JSONException e){
      BBBLogger.log(3, LOG_TAG, "these are not the reports you are looking for: " + e.toString());
    }
    return null;
  }
  
  /**
   * Clears the registry without flushing, so finished reports still held by dropped reporters are
   * not sent.
   */
  public static void onCreate(){
    BBBLogger.log(3, LOG_TAG, "onCreate");
    reporters_.clear();
  }
  
  public static void onStop(){
    BBBLogger.log(3, LOG_TAG, "onStop");
    BBBReporter.flushAllEvents();
  }
}
