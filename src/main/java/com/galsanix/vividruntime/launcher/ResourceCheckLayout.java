/*
 * Wraps a content view in a full-size layout with a stats overlay made of a text line and a
 * four-row bar graph. Three preferences decide whether the text and the graph are shown and
 * whether stats are also written to the debug log; the constructor reads them, and
 * showSettingsDialog edits and saves them. updateStats stores the message, copies the frame
 * timings under sampleLock, and posts a runnable through uiHandler. That runnable redraws the text
 * and resizes the three segments of each graph row.
 */
package com.galsanix.vividruntime.launcher;

import static com.norratro.utils.android.RuntimeLog.logException;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.PrefsUtil;

public final class ResourceCheckLayout extends RelativeLayout {

	//---------------------------------------------------------------------
	// Constructors
    public ResourceCheckLayout(final Context context, final View sub) {
        super(context);
        
        // Add the sub-view to this layout
        final LayoutParams lp = new LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The content view is added first, so the overlay added next draws above it, with both
        // filling this layout.
        addView(sub, lp);
        
        try {
        	// Add the overlay layout
	        final LayoutInflater inflater =
	        		((Activity)context).getLayoutInflater();
	        // The cast requires the context to be an Activity; any failure here only leaves the
	        // overlay out.
	        final View viewResourceOverlay =
	        		inflater.inflate(LayoutIds.resourceOverlay, null);
	        addView(viewResourceOverlay, lp);
	    } catch (Exception e) {
	        // Oh well, we'll lose the overlay
	    }

        // Find child views
        this.infoText = (TextView)findViewById(ViewIds.resourceInfoText);
        this.graphView = (LinearLayout)findViewById(ViewIds.resourceGraph);
        
        // Each index from 0 to 3 groups one graph row with its first, middle and last segment;
        // updateStats sizes them by that same index.
        this.segmentLast[0] = (LinearLayout)findViewById(ViewIds.graphSegmentLast0);
        this.segmentFirst[0] = (LinearLayout)findViewById(ViewIds.graphSegmentFirst0);
        this.segmentMiddle[0] = (LinearLayout)findViewById(ViewIds.graphSegmentMiddle0);
        this.rows[0] = (LinearLayout)findViewById(ViewIds.graphRow0);

        this.segmentLast[1] = (LinearLayout)findViewById(ViewIds.graphSegmentLast1);
        this.segmentFirst[1] = (LinearLayout)findViewById(ViewIds.graphSegmentFirst1);
        this.segmentMiddle[1] = (LinearLayout)findViewById(ViewIds.graphSegmentMiddle1);
        this.rows[1] = (LinearLayout)findViewById(ViewIds.graphRow1);

        this.segmentLast[2] = (LinearLayout)findViewById(ViewIds.graphSegmentLast2);
        this.segmentFirst[2] = (LinearLayout)findViewById(ViewIds.graphSegmentFirst2);
        this.segmentMiddle[2] = (LinearLayout)findViewById(ViewIds.graphSegmentMiddle2);
        this.rows[2] = (LinearLayout)findViewById(ViewIds.graphRow2);

        this.segmentLast[3] = (LinearLayout)findViewById(ViewIds.graphSegmentLast3);
        this.segmentFirst[3] = (LinearLayout)findViewById(ViewIds.graphSegmentFirst3);
        this.segmentMiddle[3] = (LinearLayout)findViewById(ViewIds.graphSegmentMiddle3);
        this.rows[3] = (LinearLayout)findViewById(ViewIds.graphRow3);

        // Load settings
        try {
            final String strCond =
            	PrefsUtil.readString(getContext(), "resource_check_information",
            		"f3asekrjqowe4rjv");
            // Info text and graph are shown by default and are hidden only by a stored "false";
            // any read error keeps the default.
            if (strCond.equals("false")) {
                this.showInfo = false;
            }
        } catch (final Exception e) {
        	logException(e);
        }
        
        try {
            final String strCond =
            	PrefsUtil.readString(getContext(), "resource_check_cpu_graph",
            		"f3asekrjqowe4rjv");
            if (strCond.equals("false")) {
                this.showCpuGraph = false;
            }
        } catch (final Exception e) {
        	logException(e);
        }
        
        try {
            final String strCond =
            	PrefsUtil.readString(getContext(), "resource_check_log_mode", "f3asekrjqowe4rjv");
            // Log mode works the other way: it stays off unless the stored value is exactly
            // "true".
            if (strCond.equals("true")) {
                this.logMode = true;
            }
        } catch (final Exception e) {
        	logException(e);
        }

        // Change visibility based on preferences
        if (this.showInfo) {
        	this.infoText.setVisibility(View.VISIBLE);
        } else {
        	this.infoText.setVisibility(View.GONE);
        }
        
        if (this.showCpuGraph) {
        	this.graphView.setVisibility(View.VISIBLE);
        } else {
        	this.graphView.setVisibility(View.GONE);
        }
    }

	//---------------------------------------------------------------------
	public final void showSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final LayoutInflater inflater =
        		LayoutInflater.from(getContext());
        final View checkboxLayout = inflater.inflate(LayoutIds.resourceSettings,
                (ViewGroup)findViewById(ViewIds.resourceSettingsRoot));
        ErrorDialogs.applyKeyBlock(builder);
        builder.setView(checkboxLayout);
        builder.setTitle(StringIds.resourceSettingsTitle);
        // The dialog has only an OK button, and that button is what saves all three toggles.
        builder.setCancelable(false);
        final ToggleButton checkInfo =
        	(ToggleButton)checkboxLayout.findViewById(ViewIds.toggleInfo);
        final ToggleButton checkCpu =
        	(ToggleButton)checkboxLayout.findViewById(ViewIds.toggleCpuGraph);
        final ToggleButton checkLog =
        	(ToggleButton)checkboxLayout.findViewById(ViewIds.toggleLogMode);
        // The toggles start from the current in-memory flags, not from a fresh preference read.
        checkInfo.setChecked(this.showInfo);
        checkCpu.setChecked(this.showCpuGraph);
        checkLog.setChecked(this.logMode);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                // Each toggle updates its flag and its preference at once, and for info and graph
                // also the view visibility; log mode takes effect on the next updateStats.
                ResourceCheckLayout.this.showInfo = checkInfo.isChecked();
                if (ResourceCheckLayout.this.showInfo) {
                    PrefsUtil.writeString(getContext(), "resource_check_information",
                        "true", "f3asekrjqowe4rjv");
                    ResourceCheckLayout.this.infoText.setVisibility(View.VISIBLE);
                } else {
                    PrefsUtil.writeString(getContext(), "resource_check_information",
                        "false", "f3asekrjqowe4rjv");
                    ResourceCheckLayout.this.infoText.setVisibility(View.GONE);
                }
                
                ResourceCheckLayout.this.showCpuGraph = checkCpu.isChecked();
                if (ResourceCheckLayout.this.showCpuGraph) {
                    PrefsUtil.writeString(getContext(), "resource_check_cpu_graph",
                        "true", "f3asekrjqowe4rjv");
                    ResourceCheckLayout.this.graphView.setVisibility(View.VISIBLE);
                } else {
                    PrefsUtil.writeString(getContext(), "resource_check_cpu_graph",
                        "false", "f3asekrjqowe4rjv");
                    ResourceCheckLayout.this.graphView.setVisibility(View.GONE);
                }
                
                ResourceCheckLayout.this.logMode = checkLog.isChecked();
                if (ResourceCheckLayout.this.logMode) {
                    PrefsUtil.writeString(getContext(), "resource_check_log_mode",
                        "true", "f3asekrjqowe4rjv");
                } else {
                    PrefsUtil.writeString(getContext(), "resource_check_log_mode", 
                        "false", "f3asekrjqowe4rjv");
                }
            }

        });
        builder.show();
    }

	//---------------------------------------------------------------------
    public final void updateStats(final String strMsg, final float[] values) {
    	// statusText is written outside the lock and read later by the posted runnable, which
    	// shows whatever message is latest when it runs.
    	this.statusText = strMsg;

    	// Update stats
        synchronized (sampleLock) {
        	// Copies exactly three values, so values needs at least three entries; the lock keeps
        	// the UI runnable from reading a half-copied set.
        	System.arraycopy(values, 0, this.frameTimes, 0, this.frameTimes.length);
        }

        // Perform logging/debugging
        if (this.logMode) {
        	// The log line is the message followed by each timing, comma separated, with newlines
        	// turned into commas; for example "fps 60" with {16.7, 5, 3} gives "fps
        	// 60,16.7,5.0,3.0".
        	String strName = strMsg;
        	for (int i = 0; i < this.frameTimes.length; i++) {
        		strName = strName + "," + this.frameTimes[i];
        	}
        	Log.d("RuntimeResourceCheck", strName.replace("\n", ","));
        }

        // Post UI update
        try {
        	// No runnable is posted when both views are hidden, so turning both off skips the UI
        	// work entirely.
        	if (this.showInfo || this.showCpuGraph) {
		        this.uiHandler.post(new Runnable() {
		            @Override
		            public final void run() {
		            	if (ResourceCheckLayout.this.showInfo) {
		                    ResourceCheckLayout.this.infoText.setText(
		                    		ResourceCheckLayout.this.statusText);
		                    ResourceCheckLayout.this.infoText.invalidate();
		                }
		            	
		            	if (ResourceCheckLayout.this.showCpuGraph) {
		            		synchronized (sampleLock) {
			                    // frameTimes[0] is the length of one graph row; a value of zero or
			                    // below falls back to 1000/60, about 16.67.
			                    final float estimateMs =
			                    		(ResourceCheckLayout.this.frameTimes[0] > 0.0f?
			                        		ResourceCheckLayout.this.frameTimes[0]:
			                        		1000.0f / 60.0f);
			                    // n is frameTimes[1] in row units, and c stacks frameTimes[2] on
			                    // top of it.
			                    final float n =
			                    		ResourceCheckLayout.this.frameTimes[1] / estimateMs;
			                    final float c =
			                    		(ResourceCheckLayout.this.frameTimes[2] / estimateMs) + n;
			                    for (int i = 0; i < 4; i++) {
			                        // Row i shows the part of n and c that lies between i and i+1,
			                        // clamped to 0..1. For example, {20, 30, 10} gives n 1.5 and c
			                        // 2.0: row 0 is all first segment, row 1 is half first and
			                        // half middle, and rows 2 and 3 are all last segment.
			                        final float fn =
			                        		(n - i < 0.0f?
			                        			0.0f:n - i > 1.0f?1.0f:n - i);
			                        final float fc =
			                        		(c - i < 0.0f?
			                        			0.0f:c - i > 1.0f?1.0f:c - i);
			                        // Weights out of 100 split each row: the first segment gets
			                        // fn, the middle gets fc minus fn, and the last gets the rest
			                        // up to 1.
			                        final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			                            LayoutParams.MATCH_PARENT,
			                            LayoutParams.WRAP_CONTENT, 100.0f * fn);
			                        final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
			                            LayoutParams.MATCH_PARENT,
			                            LayoutParams.WRAP_CONTENT, 100.0f * (fc - fn));
			                        final LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
			                            LayoutParams.MATCH_PARENT,
			                            LayoutParams.WRAP_CONTENT, 100.0f * (1.0f - fc));
			                        // updateViewLayout replaces each segment's parameters inside
			                        // its row, which requests a new layout pass with the new
			                        // weights.
			                        ResourceCheckLayout.this.rows[i].updateViewLayout(
			                            ResourceCheckLayout.this.segmentFirst[i], lp1);
			                        ResourceCheckLayout.this.rows[i].updateViewLayout(
			                            ResourceCheckLayout.this.segmentMiddle[i], lp2);
			                        ResourceCheckLayout.this.rows[i].updateViewLayout(
			                            ResourceCheckLayout.this.segmentLast[i], lp3);
			                    }
		            		}
		                }
		            }
		        });
        	}
        } catch (Exception e) {
        	logException(e);
        }
    }

	//---------------------------------------------------------------------
    private final Handler uiHandler = new Handler();
    /**
     * Guards frameTimes between updateStats and the posted runnable.
     */
    Object sampleLock = new Object();
    String statusText = "";
    /**
     * Holds the latest three timings: [0] scales the graph, and [1] and [2] are the stacked
     * amounts.
     */
    float[] frameTimes = new float[3];

    boolean showInfo = true;
    boolean showCpuGraph = true;
    boolean logMode = false;
    TextView infoText;
    LinearLayout graphView;
    /**
     * Four rows, one per unit of frameTimes[0]; any amount beyond four units shows only as full
     * rows.
     */
    LinearLayout[] rows = new LinearLayout[4];
    LinearLayout[] segmentLast = new LinearLayout[4];
    LinearLayout[] segmentFirst = new LinearLayout[4];
    LinearLayout[] segmentMiddle = new LinearLayout[4];

}
