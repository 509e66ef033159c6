/*
 * Runs an in-app test overlay for ad placements, made of screens inflated from layout resources
 * looked up by name and attached to the activity's root decor view. Each screen method removes the
 * current screen (grid), inflates a new one on the UI thread, and wires its buttons to the next
 * screen, so navigation is a chain of these methods sharing static state. createUIOverlay must run
 * first: it opens the main screen, which resolves parentView, and every other screen attaches to
 * that view. The inspect screen sends load and show requests to BBBMediator. Results come back
 * through the public callbacks, which append lines to that screen's text log.
 */
package com.dradavex.ads;

import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBAdTest {
    private static final String LOG_TAG = "BBBAdTest" ;
    /**
     * Wrappers for the buttons on the current placement screen; cleared and refilled each time
     * that screen is built.
     */
    private static List<PlacementButton> placementButtons = new ArrayList<PlacementButton>();
    private static List<TestPlacementInfo> testPlacements = new ArrayList<TestPlacementInfo>();
    /**
     * Wrappers for the buttons on the current log-level screen; cleared and refilled each time
     * that screen is built.
     */
    private static List<LogButton> logButtons = new ArrayList<LogButton>();
    /**
     * Placement shown on the inspect screen; every other screen sets it back to null, and the
     * inspect screen's load and show buttons read its name.
     */
    private static TestPlacementInfo currentPlacement = null;
    /**
     * Root view of the screen now attached; createUIOverlay treats non-null as the overlay already
     * existing, and DestroyUI sets it back to null.
     */
    private static LinearLayout grid = null;
    /**
     * Log view of the inspect screen; null on all other screens, so appendToLog drops lines while
     * another screen is shown.
     */
    private static TextView textLog = null;
    /**
     * Root decor view that every screen is added to; resolved by createMainGUI and cleared by
     * DestroyUI.
     */
    private static ViewGroup parentView = null;
    private static boolean testModeActive = false ;
    /**
     * Buttons per row; since i % 1 is 0 for every i, each button gets its own row.
     */
    private static final int gridWidth = 1 ;
    /**
     * Largest number of characters getCensoredKey keeps at each end of a key.
     */
    private static final int uncensoredKeyDigits = 4 ;
    /**
     * Holds the most recent message passed to appendToLog, set on the calling thread.
     */
    private static String lastLogMessage = "" ;

    public static void createUIOverlay(List<TestPlacementInfo> testPlacementsIn) {
        BBBLogger.log(3, LOG_TAG, "Create UI Overlay") ;

        // The list is replaced before the existing-overlay check, so a repeated call still changes
        // what the next placement screen lists, though it builds no new UI.
        testPlacements = testPlacementsIn;
        if (grid != null) {
            BBBLogger.log(3, LOG_TAG, "the ui was already made and was not destroyed") ;
            return ;
        }

        createMainGUI();
        testModeActive = true;
    }

    public static boolean isActive() {
        return testModeActive ;
    }

    private static void createMainGUI() {
        BBBLogger.log(4, LOG_TAG, "Creating Main GUI") ;

        // kill old gui
        if ( grid != null) {
            parentView.removeView(grid) ;
        }

        // Resolved only here, and only once per overlay; the other screen methods use parentView
        // as set here.
        if ( parentView == null ) {
            parentView = (ViewGroup) BBBAds.getActivity().getWindow().getDecorView().getRootView();
        }
        // Clearing these stops ad callbacks that arrive while the menu is shown from writing to a
        // detached log view.
        currentPlacement = null;
        textLog = null ;

        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflating with parentView and attachToRoot false gives the view layout params
                // from the parent without attaching it; it is attached at the end, after its
                // buttons are wired.
                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestmain", "layout"), parentView, false);

                Button show = (Button) grid.findViewById(getResId("ad_test_show", "id"));
                show.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BBBAdTest.createPlacementSelectGUI() ;
                    }
                });

                Button logs = (Button) grid.findViewById(getResId("ad_test_logs", "id"));
                logs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BBBAdTest.createLogSelectGUI() ;

                    }
                });


                Button delete = (Button) grid.findViewById(getResId("ad_test_delete", "id"));
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });


                parentView.addView(grid);
            }
        });
    }


    /**
     * Builds the log-level screen: five buttons for levels 1 to 5, each setting the BBBLogger
     * level and returning to the main screen, plus hide and delete buttons.
     */
    private static void createLogSelectGUI() {
        BBBLogger.log(3, LOG_TAG, "create Log select GUI");
        // kill old gui
        if ( grid != null) {
            parentView.removeView(grid) ;
        }

        currentPlacement = null;
        textLog = null ;
        BBBAds.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {

                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestlogselect", "layout"), parentView, false);

                Button hide = (Button) grid.findViewById(getResId("ad_test_hide", "id"));
                hide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BBBAdTest.createMainGUI();
                    }
                });


                Button delete = (Button) grid.findViewById(getResId("ad_test_delete", "id"));
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });


                int w = 1;      // todo , think about number of buttons in each linear layout
                // Weight w goes to every row, so the rows share the grid's spare space equally.
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, w);

                LinearLayout table = (LinearLayout) grid.findViewById(getResId("ad_test_log_level_grid", "id"));
                LinearLayout layout = new LinearLayout(BBBAds.getContext());
                layout.setGravity(Gravity.CENTER);

                logButtons.clear(); // the buttons of an earlier log-level screen are gone
                // A new row starts when i % gridWidth is 0 and is added to the table under the
                // same test or at the last button; with gridWidth 1, each button sits alone in a
                // row that is added right after it is made.
                for (int i = 1; i <= 5; i++) {
                    if (i % gridWidth == 0) {
                        layout = new LinearLayout(BBBAds.getContext());
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setLayoutParams(layoutParams);
                        layout.setGravity(Gravity.CENTER);
                    }
                    // Uses the same button layout as the placement screen; LogButton sets its
                    // label and click action.
                    Button holder = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementbutton", "layout"), parentView, false);
                    logButtons.add(new LogButton(holder, i)) ;
                    layout.addView(holder);
                    if (i % gridWidth == 0 || i == 5) {
                        table.addView(layout);
                    }

                }

                parentView.addView(grid);
            }
        });

    }

    /**
     * Builds the placement list: one button per entry in testPlacements, each opening the inspect
     * screen, plus buttons to go back to the main screen, print network keys, flush reports and
     * destroy the overlay.
     */
    private static void createPlacementSelectGUI() {
        BBBLogger.log(3, LOG_TAG,"Creat Placement Select GUI" );

        // kill old gui
        if ( grid != null) {
            parentView.removeView(grid) ;
        }

        currentPlacement = null;
        textLog = null ;

        BBBAds.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacements", "layout"), parentView, false);

                Button hide = (Button) grid.findViewById(getResId("ad_test_hide", "id"));
                hide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BBBAdTest.createMainGUI();
                    }
                });

                Button showKeys = (Button) grid.findViewById(getResId("ad_test_show_keys", "id"));
                showKeys.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BBBAdTest.printKeysToLog();
                    }
                });

                Button flush = (Button) grid.findViewById(getResId("ad_test_flush_reports", "id"));
                flush.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BBBAdTest.flushReports();
                    }
                });

                Button delete = (Button) grid.findViewById(getResId("ad_test_delete", "id"));
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DestroyUI();
                    }
                });


                int w = 1 ;      // todo , think about number of buttons in each linear layout
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, w);

                LinearLayout table = (LinearLayout) grid.findViewById(getResId("ad_test_placement_grid", "id"));
                LinearLayout layout =  new LinearLayout(BBBAds.getContext()) ;
                layout.setGravity(Gravity.CENTER);

                placementButtons.clear(); // the buttons of an earlier placement screen are gone
                // With an empty testPlacements the loop makes no rows, and only the fixed buttons
                // are shown.
                for ( int i = 0 ; i < testPlacements.size(); i++) {
                    if (i % gridWidth == 0) {
                        layout = new LinearLayout(BBBAds.getContext());
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setLayoutParams(layoutParams);
                        layout.setGravity(Gravity.CENTER);
                    }
                    Button holder = (Button) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementbutton", "layout"), parentView, false);
                    placementButtons.add(new PlacementButton(holder, testPlacements.get(i)));
                    layout.addView(holder);
                    // The last index also closes a row, so a final, partly filled row is still
                    // added when gridWidth is larger than 1.
                    if ( i % gridWidth == 0 || i == testPlacements.size() - 1 ) {
                        table.addView(layout);
                    }

                }
                parentView.addView(grid);
            }
        }) ;
    }

    /**
     * Unlike the other screens, this one sets currentPlacement on the calling thread and removes
     * the old grid inside the UI runnable.
     */
    private static void createPlacementInspectGUI(TestPlacementInfo placement) {
        BBBLogger.log(3, LOG_TAG, "Create Placement Inspect GUI") ;

        currentPlacement = placement ;

        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( grid != null) {
                    parentView.removeView(grid) ;
                }

                grid = (LinearLayout) LayoutInflater.from(BBBAds.getActivity()).inflate(getResId("adtestplacementinspect", "layout"), parentView, false);

                Button back = (Button) grid.findViewById(getResId("ad_test_back", "id"));
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createPlacementSelectGUI() ;
                    }
                });

                Button load = (Button) grid.findViewById(getResId("ad_test_load", "id"));
                load.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appendToLog("Requested: Load placement") ;
                        // Reads currentPlacement when clicked, so it acts on the placement this
                        // screen was opened for; the second argument is always an empty string
                        // here.
                        BBBMediator.loadPlacement(currentPlacement.name, "") ;
                    }
                });

                Button show = (Button) grid.findViewById(getResId("ad_test_show", "id"));
                show.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appendToLog("Requested: Show placement") ;
                        // Passes true as the third argument; the Show w/o preload button differs
                        // only by passing false.
                        BBBMediator.showPlacement(currentPlacement.name, "", true, false ) ;
                    }
                });

                Button fShow = (Button) grid.findViewById(getResId("ad_test_show_nopreload", "id"));
                fShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appendToLog("Requested: Show placement w/o preload ") ;
                        BBBMediator.showPlacement(currentPlacement.name, "", false, false ) ;
                    }
                });

                TextView title = (TextView) grid.findViewById(getResId("ad_placement_title", "id"));
                title.setText(currentPlacement.name);

                // This is the only screen that sets textLog, so only it collects request and
                // response lines.
                textLog = (TextView)grid.findViewById(getResId("ad_text_log", "id")) ;
                parentView.addView(grid);
            }
        });
        // runOnUiThread runs at once when called on the UI thread, as from a placement button
        // click, and otherwise queues in order. Either way the screen runnable has set textLog
        // before this line's own append runs.
        if ( currentPlacement != null ) {
            appendToLog("Networks = " + getNetworkListString(currentPlacement));
        }
    }

    /**
     * Does all teardown on the UI thread. Clearing parentView makes the next createUIOverlay
     * resolve the root view again, and isActive reports false afterwards.
     */
    public static void DestroyUI() {
        BBBLogger.log(3, LOG_TAG, "Destroy UI") ;

                BBBAds.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ( grid != null) {
                            parentView.removeView(grid) ;
                        }
                        textLog = null ;
                        grid = null ;
                        testModeActive = false ;
                        parentView = null ;
                    }
                });

    }

    /**
     * Appends one line plus a newline to the inspect screen's log on the UI thread. For example,
     * text "A\n" and message "B" give "A\nB\n". A null message is written as "null message", and
     * nothing is written when textLog is null.
     */
    private static void appendToLog(final String message) {
        lastLogMessage = message ;
        BBBAds.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String line = message ;
                if ( line == null ) {
                    line = "null message" ;
                }
                if ( textLog != null ) {
                    textLog.setText(textLog.getText() + line + "\n") ;
                }
            }
        }) ;
    }

    /**
     * Writes to logcat only those networks whose class com.dradavex.ads.BBB<name> can be
     * loaded. For the others Class.forName throws, and the entry is logged as an error and
     * skipped.
     */
    private static void printKeysToLog() {
        String JSONStr = BBBMediator.getNetworkString() ;
        JSONArray jArray = null ;
        try {
            // Expects a top-level object whose "networkkeys" object holds a "networks" array; any
            // parse failure is logged and nothing is printed.
            JSONObject networkObject = new JSONObject(JSONStr).getJSONObject("networkkeys") ;
            jArray = networkObject.getJSONArray("networks");
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed reading json data, exception was = " + e.toString());
            return ;
        }
        // Declared outside the loop so the catch block can report it; it holds the last name read
        // successfully.
        String tag = "" ;
        String result = "------------------------------------------ ad networks and keys ---------------------------------------- \n" ;
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObject = jArray.getJSONObject(i);
                tag = jObject.getString("name") ;
                String className = "com.dradavex.ads.BBB" + jObject.getString("name");
                Class.forName(className);
                result += "Network = " + tag + "\n" ;
                result += jObject.toString() + "\n" ;
            } catch (Exception e) {
                Log.e(LOG_TAG, "failed reading ad data for network = " + tag + ", exception was = " + e.toString());
            }
        }
        result += "------------------------------------------ ad networks and keys ----------------------------------------" ;
        // The whole report goes out as one debug entry framed by the two rule lines.
        Log.d(LOG_TAG, result) ;
    }

    private static void flushReports() {
        // Delegates to BBBReporter.flushAllEvents.
        BBBReporter.flushAllEvents() ;
    }

    private static void printDisplayLogToDebug() {
        // Dumps the log only while the inspect screen is up, and only on the main thread, where
        // textLog is read.
        if ( textLog != null && currentPlacement != null && Looper.myLooper() == Looper.getMainLooper() ) {
            Log.d(LOG_TAG, "------------------------------------------ Start of log for Placement : " + currentPlacement.name + " ----------------------------------------");
            Log.d(LOG_TAG, "Networks = " + getNetworkListString(currentPlacement));
            Log.d(LOG_TAG, "" + textLog.getText()) ;
            Log.d(LOG_TAG, "------------------------------------------ End of log for Placement : " + currentPlacement.name + " ----------------------------------------");
        }
    }

    /**
     * Keeps i characters at each end and replaces the middle with dashes, where i is the largest
     * value from 4 down to 1 with length > 2i. "ABCDEFGHIJ" (length 10, i = 4) becomes
     * "ABCD--GHIJ"; "ABCDE" (i = 2) becomes "AB-DE". A key of length 2 or less comes back
     * unchanged, and null gives "null".
     */
    private static String getCensoredKey(String key) {
        String result = "" ;

        if ( key == null ) { return "null" ; }

        for ( int i = uncensoredKeyDigits; i >= 1; i--) {
            if ( key.length() > i * 2 ) {
                for ( int j = 0 ; j < key.length() - (i * 2) ; j++ ) {
                    result += "-" ;
                }
                if ( key.length() > i * 2 ) {
                    result = key.substring(0, i) + result + key.substring(key.length() - i,key.length()) ;
                    return result ;
                }
            }
        }
        return key ;
    }

    /**
     * Joins the network names with ", ", so ["A", "B"] gives "A, B" and an empty list gives "".
     */
    private static String getNetworkListString(TestPlacementInfo placement) {
        String result = "" ;
        for ( int i  = 0 ; i < placement.networks.size() ; i++ ) {
            result += placement.networks.get(i) ;
            if ( i != placement.networks.size() - 1 ) {
                result += ", " ;
            }

        }
        BBBLogger.log(4, LOG_TAG, "Network List String: " + result);
        return result ;
    }

    /**
     * Labels its button with the placement name and keeps the placement so a click opens the
     * inspect screen for it.
     */
    private static class PlacementButton {
        private TestPlacementInfo placement ;

        public PlacementButton(Button button, TestPlacementInfo placementIn) {
            placement = placementIn ;
            button.setText(placement.name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BBBAdTest.createPlacementInspectGUI(placement);
                }
            });
        }
    }

    /**
     * Labels its button "Level n"; a click sets BBBLogger to that level and returns to the main
     * screen.
     */
    private static class LogButton {
        private int logLevel ;
        public LogButton(Button button, int logLevelIn) {
            logLevel = logLevelIn;
            button.setText("Level " + logLevel) ;
            button.setOnClickListener( new View.OnClickListener(){
            @Override
                public void onClick(View v) {
                    BBBLogger.setLevel(logLevel);
                    BBBAdTest.createMainGUI();
                }
            }) ;
        }
    }

    /**
     * Holds a placement name and its network list; the list is stored as given, not copied.
     */
    public static class TestPlacementInfo {
        public String name ;
        public ArrayList<String> networks  ;

        public TestPlacementInfo(String nameIn, ArrayList<String> networksIn) {
            name = nameIn ;
            networks = networksIn ;
        }
    }


    // event log callback
    public static void loadSucceeded(String networkName, String placementName) {
        // The callbacks only format a line for appendToLog, so they show up only while the inspect
        // screen is open; placementName is not part of this line.
        appendToLog("Response : Load succeeded on network = " + networkName) ;
    }

    public static void loadFailed(String networkName) {
        appendToLog("Response : Load failed on network = " + networkName) ;
    }

    public static void showSucceeded(String networkName) {
        appendToLog("Response : Show succeed on network = " + networkName) ;
    }

    public static void showFailed(String networkName) {
        appendToLog("Response : Show failed on network = " + networkName) ;
    }

    public static void adWasClicked(String networkName) {
        appendToLog("Response : Ad clicked on network = " + networkName) ;
    }

    public static void adDismissed(String networkName) {
        appendToLog("Response : Ad dismissed = " + networkName) ;
    }

    public static void allNetworksFailed(String placementName) {
        // The placement name follows the text after a single space, with no separator.
        appendToLog("Response : All networks failed " + placementName) ;
    }

    public static void logLevelChange(String newLevel) {
        appendToLog("Logger : Log Level Changed to: " + newLevel) ;
    }


    private static int getResId(String resName, String resType) {
        // Looks up a resource by name and type in the activity's package at run time;
        // getIdentifier returns 0 when no such resource exists.
        return BBBAds.getActivity().getResources().getIdentifier(resName, resType, BBBAds.getActivity().getPackageName());
    }
}
