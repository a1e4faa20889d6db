/*
 * Builds a screen that lists running app processes by memory use and lets the user stop the
 * background ones. RefreshRunningProcessesListTask runs fillListWithRunningProcesses off the main
 * thread. That method filters the running processes, measures each one's PSS and fills
 * listOfFilteredProcesess, and onPostExecute then binds that list through
 * CustomProcessesListAdapter. A row's stop button calls killPackageProcesses, which depends on the
 * actManager that the fill step stores. On success, deleteCell collapses the row, removes its item
 * and starts another refresh, while lockedWhileFillingList keeps refresh requests from
 * overlapping.
 */
package com.telvono;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.utilities.AdHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptimizeActivity extends Activity implements AdHelper.InterstitialInterface {
	
	TextView txtTitle;
	TextView txtMemoryConsumption;
	TextView txtBatteryConsumption;
	ListView processList;
	ImageView btnRefresh;
	ActivityManager actManager;
	/**
	 * Set from onPreExecute until onPostExecute of a refresh; the refresh button and deleteCell
	 * start a new refresh only while it is false.
	 */
	boolean lockedWhileFillingList;
	boolean lockedWhileStoppingApps;
	/**
	 * Loading dialog created for each refresh and set to null when the delayed dismissal in
	 * onPostExecute runs.
	 */
	ProgressDialog dialog;
	/**
	 * After a fill, holds the background processes sorted by PSS, followed by the other kept
	 * processes sorted the same way; this is the list the adapter shows.
	 */
	ArrayList<ProcessItem> listOfFilteredProcesess;
	/**
	 * Non-background processes, rebuilt on each fill and then appended to listOfFilteredProcesess.
	 */
	ArrayList<ProcessItem> listOfProcessesThatCannotBeStopped;
	/**
	 * Sum of PSS in KB over every process that passes the filters, including those later dropped
	 * for lacking an icon; reset to 0 at each fill.
	 */
	int totalConsumption = 0;
	CustomProcessesListAdapter mCustomProcessesListAdapter;
	/**
	 * Collapse duration of a stopped row, in milliseconds.
	 */
	final static int ANIMATION_DURATION = 500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optimize);
		
		AdHelper.getInstance(this).addBanner((RelativeLayout)findViewById(R.id.rlAdViewHolder));
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtMemoryConsumption = (TextView)findViewById(R.id.txtMemoryConsumption);
		txtBatteryConsumption = (TextView)findViewById(R.id.txtBatteryConsumption);
		
		((UIApplication)getApplicationContext()).setCustomFont(txtTitle,true,true);
		((UIApplication)getApplicationContext()).setCustomFont(txtMemoryConsumption,false,true);
		((UIApplication)getApplicationContext()).setCustomFont(txtBatteryConsumption,false,true);
		
		processList = (ListView)findViewById(R.id.listOfProcesess);
		btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
		
		// Loads the list once at start; the button below reloads only when no load is running.
		new RefreshRunningProcessesListTask().execute();
		btnRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(lockedWhileFillingList==false)
					new RefreshRunningProcessesListTask().execute();
			}
		});

		final RelativeLayout rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
		
		final RelativeLayout rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		final RelativeLayout rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);
		final LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		
		// Weights are set on the first global layout, and the listener then removes itself, so
		// they are computed once.
		ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		  public void onGlobalLayout() { 
			  
			int bannerHeightinDP;
			if (UIApplication.screenInches >= 6.0)
			{
				// Screens of 6 inches or more get a 90 dp banner height, others 50 dp.
				bannerHeightinDP = 90;
			}
			else
			{
				bannerHeightinDP = 50;
			}
			
			LinearLayout.LayoutParams lrrp1 = (LinearLayout.LayoutParams) rlAdViewHolder.getLayoutParams();
			lrrp1.weight = Utils.dp2px(getResources(), bannerHeightinDP);
			
			//total height 1280 px
			LinearLayout.LayoutParams lrrp2 = (LinearLayout.LayoutParams) rlHeader.getLayoutParams();
			// The three weights are pixel counts and the weight sum is set to the screen height,
			// so each weight is that many pixels: on a 1920-pixel screen the header gets 1920 *
			// 240 / 1280 = 360 and the content gets 1920 - 360 minus the banner's weight.
			lrrp2.weight = getResources().getDisplayMetrics().heightPixels*240/1280;
						
			LinearLayout.LayoutParams lrrp3 = (LinearLayout.LayoutParams) rlContent.getLayoutParams();
		
			lrrp3.weight = getResources().getDisplayMetrics().heightPixels - lrrp2.weight - lrrp1.weight;
			llMain.setWeightSum(getResources().getDisplayMetrics().heightPixels);
					      
		   ViewTreeObserver obs = rlAdViewHolder.getViewTreeObserver();

		    // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have the
		    // removeGlobalOnLayoutListener name.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        obs.removeOnGlobalLayoutListener(this);
		    } else {
		        obs.removeGlobalOnLayoutListener(this);
		    }
		  }
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdHelper.getInstance(this).onResume();
		AdHelper.getInstance(this).setListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.getInstance(this).onStop();
	}
	
	@Override
	public void onBackPressed() {
		// When the interstitial is shown, finishing waits for interstitialClose with the same
		// action name; otherwise the screen ends at once with RESULT_OK.
		if(AdHelper.getInstance(this).showInterstitalForActionName("interstitialOnExitOptimizeScreen")==false)
		{
			setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	public void interstitialShow(String actionName) {
		
	}
	
	@Override
	public void interstitialClose(String actionName) {
		// Only the exit interstitial finishes the screen; closing the one shown for a stop button
		// press leaves the screen open.
		if(actionName.equalsIgnoreCase("interstitialOnExitOptimizeScreen"))
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Row views kept in a view's tag so getView can reuse them; processItem and listItemRef let
	 * the stop button's listener reach the item and the row to collapse.
	 */
	class ProcessItemHolder
	{
		TextView txtProcessName;
		TextView txtProcessSize;
		TextView txtProcessConsumption;
		ProgressBar  consumption;
		ImageView imgAppIcon;
		ImageView btnStopProcess;
		RelativeLayout rlProcessItemRoot;
		ProcessItem processItem;
		View listItemRef;
		/**
		 * Set on a row after it has collapsed to GONE, so getView inflates a fresh view instead of
		 * reusing it.
		 */
		boolean needInflate;
	}
	
	/**
	 * Holds the list passed in by reference, so deleteCell removes items from that same list
	 * object.
	 */
	public class CustomProcessesListAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		ArrayList<ProcessItem> listOfProcesses;
       
		public CustomProcessesListAdapter(Context c,ArrayList<ProcessItem> listOfProcessesToBind) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.listOfProcesses = listOfProcessesToBind;
		}
		
		@Override
		public int getCount() {
			return listOfProcesses.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View theView, ViewGroup parent) {

			ProcessItemHolder holder;
			// A view whose holder needs inflating (a collapsed row) is inflated anew rather than reused.
			if (theView == null || ((ProcessItemHolder) theView.getTag()).needInflate) {
				theView = mInflater.inflate(R.layout.process_list_item, null);
				holder = new ProcessItemHolder();
				holder.txtProcessName = (TextView) theView.findViewById(R.id.txtProcessTitle);
				holder.txtProcessSize = (TextView) theView.findViewById(R.id.txtProcessSize);
				holder.txtProcessConsumption = (TextView) theView.findViewById(R.id.txtProcessConsumption);
				holder.imgAppIcon = (ImageView) theView.findViewById(R.id.imgProcess);
				holder.btnStopProcess = (ImageView) theView.findViewById(R.id.btnStopProcess);
				holder.consumption = (ProgressBar) theView.findViewById(R.id.pgConsumption);
				holder.rlProcessItemRoot = (RelativeLayout) theView.findViewById(R.id.rlProcessItemRoot);
				holder.listItemRef = theView;
				theView.setTag(holder);
			}
			else
			{
				holder = (ProcessItemHolder) theView.getTag();
			}
			
			
			if (holder != null) {
				// a recycled row must point at the item it now shows
				holder.processItem = listOfProcesses.get(position);
								
				holder.txtProcessName.setText(listOfProcesses.get(position).appName);
				((UIApplication)getApplicationContext()).setCustomFont(holder.txtProcessName,false,true);
				holder.txtProcessSize.setText(listOfProcesses.get(position).PSSinKB + " KB");
				((UIApplication)getApplicationContext()).setCustomFont(holder.txtProcessSize,false,true);
				
				float consumption;
				// Share of total RAM as a percentage: 51200 KB of 2048000 KB is 2.5, shown as
				// 2.50%, with the bar set to (int)(2.5 + 0.5) = 3. getTotalMemoryInKB rereads
				// /proc/meminfo for every row bound.
				consumption = ((float)listOfProcesses.get(position).PSSinKB/(float)getTotalMemoryInKB()*100);				
				holder.txtProcessConsumption.setText(String.format("%.2f", consumption) + "%");
				((UIApplication)getApplicationContext()).setCustomFont(holder.txtProcessConsumption,false,true);
				
				holder.imgAppIcon.setImageDrawable(listOfProcesses.get(position).app_icon);
				holder.consumption.setMax(100);
				holder.consumption.setProgress((int)(consumption+0.5f));
				
				// Only background-importance items get the stoppable look; every other row shows
				// the can't-stop image.
				if(listOfProcesses.get(position).priority==ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
				{
					holder.rlProcessItemRoot.setBackgroundResource(R.drawable.item_bg1);
					holder.btnStopProcess.setImageResource(R.drawable.btn_stop_selector);
				}
				else
				{
					holder.rlProcessItemRoot.setBackgroundResource(R.drawable.item_bg2);
					holder.btnStopProcess.setImageResource(R.drawable.btn_cant_stop_selector);
				}
				
				// The holder goes in the button's tag, so at click time the listener reads the
				// item the row then shows.
				holder.btnStopProcess.setTag(holder);
				holder.btnStopProcess.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The interstitial is requested on every press, before stopping is tried
						// and whatever its outcome.
						AdHelper.getInstance(OptimizeActivity.this).showInterstitalForActionName("interstitialOnButtonStopAppPressed_OptimizeScreen");
						if(v.getTag()!=null)
						{
							if(v.getTag() instanceof ProcessItemHolder)
							{
								ProcessItemHolder processItemToKill = (ProcessItemHolder) v.getTag();
								// The priority is checked again here, so pressing a can't-stop
								// button only shows the message.
								if(processItemToKill.processItem.priority == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
								{
									// Success means no process with that name is left in the
									// running list after the kill request.
									if(killPackageProcesses(processItemToKill.processItem.packageName)==true)
									{
										Toast.makeText(getApplicationContext(), getString(R.string.successfully_stopped1) + " " + processItemToKill.processItem.PSSinKB + " KB " + getString(R.string.successfully_stopped2), Toast.LENGTH_LONG).show();
										// The position is the one captured when this row was
										// bound.
										deleteCell(processItemToKill.listItemRef, position);
									}
									else
									{
										Toast.makeText(getApplicationContext(), getString(R.string.cant_stop_service1) + " " + processItemToKill.processItem.appName + " " + getString(R.string.cant_stop_service2), Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(getApplicationContext(), getString(R.string.cant_stop_service1) + " " + processItemToKill.processItem.appName + " " + getString(R.string.cant_stop_service2), Toast.LENGTH_LONG).show();
								}
									
							}
						}
					}
				});
				
			}

			return theView;
		}

	}
	
	public class RefreshRunningProcessesListTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			// Set before the background work starts, so a second press of the refresh button is
			// ignored until onPostExecute.
			lockedWhileFillingList = true;
			dialog = new ProgressDialog(OptimizeActivity.this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.processes_loading));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... arg) {
			// Any exception from the fill becomes -1, which onPostExecute reports with a toast,
			// leaving the current adapter in place.
			try{
				fillListWithRunningProcesses();
			}
			catch(Exception e){
				e.printStackTrace();
				return -1;
			}
			
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result!=1)
			{
				Log.e(UIApplication.LOG_TAG,"Error while loading list of running processes");
				Toast.makeText(getApplicationContext(), getString(R.string.loading_running_apps_error), Toast.LENGTH_SHORT).show();
			}
			else
			{
			//fill list with processes
				mCustomProcessesListAdapter = new CustomProcessesListAdapter(getApplicationContext(), listOfFilteredProcesess);
				// A new adapter is made on each successful load, bound to the list object the fill
				// just built.
				processList.setAdapter(mCustomProcessesListAdapter);	
			}
			// Closes the dialog 300 ms after loading ends; the tick callback does nothing.
			new CountDownTimer(300, 100) {
				
				@Override
				public void onTick(long millisUntilFinished) {	
				}
				
				@Override
				public void onFinish() {
					if(dialog!=null)
						dialog.cancel();
					dialog = null;
				}
			}.start();
			
			// Cleared right away, before the delayed dismissal of the dialog.
			lockedWhileFillingList = false;
		}
	}

	/**
	 * Runs on the background thread; both lists are rebuilt only when the system returns at least
	 * one process, otherwise the lists from the previous fill stay.
	 */
	void fillListWithRunningProcesses()
	{	
		totalConsumption = 0;
		// Stored in the field because killPackageProcesses and findPIDbyPackageName return false
		// or -1 while it is null.
		actManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> listOfRunningProcesses = actManager.getRunningAppProcesses();
		
		if(listOfRunningProcesses!=null && listOfRunningProcesses.size()>0)
		{	
			listOfFilteredProcesess = new ArrayList<ProcessItem>();		
			listOfProcessesThatCannotBeStopped = new ArrayList<ProcessItem>();
			
			for(int i=0; i<listOfRunningProcesses.size(); i++)
			{		
				RunningAppProcessInfo processInfo =  listOfRunningProcesses.get(i);
				// Skipped here: this app's own process, names with any of the listed prefixes, and
				// processes whose package shares the platform's first signature.
				if ( !processInfo.processName.equalsIgnoreCase( getPackageName() ) )
					if (!processInfo.processName.startsWith("com.android") && !processInfo.processName.startsWith("com.sec") && !processInfo.processName.startsWith("com.samsung")
							&& !processInfo.processName.startsWith("android") && !processInfo.processName.startsWith("com.google") && !processInfo.processName.startsWith("system")
							&& !processInfo.processName.startsWith("com.sony") && !processInfo.processName.startsWith("org.simalliance")
							&& !processInfo.processName.startsWith("com.vlingo.client.samsung.engine"))
						if (!isSystemApp(getApplicationContext(), processInfo.processName))
					{		
						Drawable icon = null;
						try {
							// The process name is used as a package name; when no package matches,
							// icon stays null and the process is left out below, though its size
							// still counts toward totalConsumption.
							icon = getPackageManager().getApplicationIcon(processInfo.processName);
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}						
						// One pid in gives one MemoryInfo; getTotalPss is in kilobytes, so
						// processTotalSize is in KB.
						Debug.MemoryInfo[] memoryInfoArray = actManager.getProcessMemoryInfo(new int[] { processInfo.pid });
						
						int processTotalSize = 0;
						
						for (Debug.MemoryInfo memoryInfo : memoryInfoArray)
							processTotalSize += memoryInfo.getTotalPss();
						
						totalConsumption += processTotalSize;
						
						String appName = getAppNameFromProcessName(processInfo);
						
						if(icon!=null)
						{
							// Importance decides which list the item joins; both name fields
							// receive the process name.
							if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
								listOfFilteredProcesess.add(new ProcessItem(processInfo.importance, appName, icon,false, processInfo.processName, processInfo.processName, processTotalSize, 0.0f, new String()));
							else
								listOfProcessesThatCannotBeStopped.add(new ProcessItem(processInfo.importance, appName, icon,false, processInfo.processName, processInfo.processName, processTotalSize, 0.0f, new String()));
						}
					}		
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), getString(R.string.no_running_apps), Toast.LENGTH_LONG).show();
		}
		// Sorted separately so the largest users come first within each group.
		if(listOfFilteredProcesess!=null) Collections.sort(listOfFilteredProcesess);	
		if(listOfProcessesThatCannotBeStopped!=null) Collections.sort(listOfProcessesThatCannotBeStopped);	
		
		// Background items stay first: background [300, 1200] and others [800] end as [1200, 300,
		// 800].
		if(listOfFilteredProcesess!=null)listOfFilteredProcesess.addAll(listOfProcessesThatCannotBeStopped);

	}
	
	//возвращаем в Кб   
    public long getTotalMemoryInKB() {    
        // Stays -1 when /proc/meminfo can't be read.
        long initial_memory = -1;
        String load = null;   
        try {   
                String path = "/proc/meminfo";   
                FileReader fileReader = new FileReader(path);   
                BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);   
                // The first line of /proc/meminfo is the MemTotal line, "MemTotal: <n> kB", so
                // splitting on whitespace puts the number at index 1.
                load = bufferedReader.readLine();
                String[] stringSet = load.split("\\s+");

                // Logs every token, with the whole line as the tag.
                for (String word : stringSet)
                        Log.i(load, word+ "\t");
                
                // A non-numeric token throws NumberFormatException, which the IOException handler
                // does not catch.
                initial_memory = Long.valueOf(stringSet[1]);                 
                bufferedReader.close();   
        } catch (IOException e) {   
        }    
        return initial_memory;    
	}
    
    /**
     * Percent of sysTotal ticks that a process spent in user and system mode between two
     * /proc/[pid]/stat snapshots: 1000 then 1050 ticks against sysTotal 400 gives 50 * 100 / 400 =
     * 12.5. Returns -1 when the first count is negative, when the count went down, or when
     * sysTotal is not positive.
     */
    public float getProcessCpuUsage(String data1, String data2, long sysTotal)
    {
    	//Parse /proc/[pid]/stat for user_time & system_time
    	String[] utime1 = data1.split("\\s");
    	long uptime1 = getProcessUptime(utime1);

    	String[] utime2 = data2.split("\\s");
    	long uptime2 = getProcessUptime(utime2);

    	float ret = -1;
    	if (uptime1 < 0 || uptime2 < uptime1 || sysTotal <= 0)
    		return ret;

    	ret = (float)(uptime2 - uptime1) * (float)(100) / (float)sysTotal;

    	return ret;

    	}


    /**
     * Throws if the array has fewer than 15 entries or either field is not a number.
     */
    public long getProcessUptime(String[] data)
    {
    	// Sums utime and stime, fields 14 and 15 of the stat line, at indexes 13 and 14 once split.
    	return Long.parseLong(data[13]) + Long.parseLong(data[14]);
    }
    
    /**
     * Samples the first line of /proc/stat twice, 360 ms apart, and returns the busy share of the
     * elapsed ticks as a fraction: a busy sum rising by 90 while busy plus idle rises by 360 gives
     * 0.25. Returns 0 if the file can't be read.
     */
    private float readUsage() {
	    try {
	        RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
	        String load = reader.readLine();

	        String[] toks = load.split(" +");  // Split on one or more spaces

	        // Token 0 is the cpu label; token 4 is taken as idle, and tokens 2, 3 and 5 to 8 are
	        // summed as busy.
	        long idle1 = Long.parseLong(toks[4]);
	        long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
	              + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

	        try {
	            Thread.sleep(360);
	        } catch (Exception e) {}

	        // Rewinds so the second readLine reads the first line again, with the counters as they
	        // are now.
	        reader.seek(0);
	        load = reader.readLine();
	        reader.close();

	        toks = load.split(" +");

	        long idle2 = Long.parseLong(toks[4]);
	        long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
	            + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

	        // The numerator is a float, so a zero tick difference gives NaN or infinity rather
	        // than an exception.
	        return (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }

	    return 0;
	}
    
	/**
	 * Returns the label of the package named like the process; any lookup failure returns the raw
	 * process name, so a process name that is not a package name shows as itself.
	 */
	String getAppNameFromProcessName(RunningAppProcessInfo info) {
		PackageManager pm = getPackageManager();
		String packageName = info.processName;
		String appName = "";

		try {
		    ApplicationInfo ai = pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
		    appName = pm.getApplicationLabel(ai).toString();
		    Log.w("LABEL", appName);
		} catch (Exception e) {
			appName = info.processName;
		} 
		
		return appName;
	}    
	
	/**
	 * Animates the row closed, then drops the item at the index from the list that the row was
	 * shown from and reloads the processes.
	 */
	private void deleteCell(final View v, final int index) {
	    // A refresh during the animation replaces the list and the adapter, so the row's own are kept.
	    final CustomProcessesListAdapter rowAdapter = mCustomProcessesListAdapter;
	    AnimationListener al = new AnimationListener() {
	        @Override
	        public void onAnimationEnd(Animation animation) {
				// The item is removed only after the animation, so the row stays in the adapter
				// while it shrinks.
				rowAdapter.listOfProcesses.remove(index);
				((ProcessItemHolder)v.getTag()).needInflate = true;
				rowAdapter.notifyDataSetChanged();
				// Skipped when a load is already running.
				if(lockedWhileFillingList==false)
				{
					new RefreshRunningProcessesListTask().execute();
				}
	        }

	       @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	    };

	    collapse(v, al);
	}

	private void collapse(final View v, AnimationListener al) {
	    // Height is read before the animation starts, because the collapse runs from this height
	    // to zero.
	    final int initialHeight = v.getMeasuredHeight();

	    Animation anim = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if (interpolatedTime == 1) {
	                v.setVisibility(View.GONE);
	            } else {
	                // Height falls linearly with interpolatedTime: 120 px at 0.25 gives 120 - 30 =
	                // 90 px; at the end the view is hidden instead.
	                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            // Tells the framework the animation changes the view's bounds, since it resizes
	            // the row through its layout params.
	            return true;
	        }
	    };

	    if(al!=null) {
	        anim.setAnimationListener(al);
	    }
	    anim.setDuration(ANIMATION_DURATION);
	    v.startAnimation(anim);
	}
	
	/**
	 * Returns false without trying while actManager is still null, which it is until the first
	 * fill stores it.
	 */
	public boolean killPackageProcesses(String packageName){
	
		boolean result = false;
		if (actManager!=null){
			actManager.killBackgroundProcesses(packageName);
			// The result is read straight after the request, from the running process list.
			if(isPackageRunning(packageName)==false) result = true; else result = false;
		}
		return result;
	}
	
	public boolean isPackageRunning(String packageName){
		
		if (findPIDbyPackageName(packageName)!=-1){
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Returns the pid of the first running process whose name equals the package name, ignoring
	 * case, or -1 when none matches or actManager is null.
	 */
	public int findPIDbyPackageName(String packageName){
		
		int result = -1;
		if (actManager!=null){
			for (RunningAppProcessInfo pi : actManager.getRunningAppProcesses()){
				if (pi.processName.equalsIgnoreCase(packageName)) result = pi.pid;
				if (result!=-1) return result;
			}
			return result;
		} else {
			return -1;
		}
	}
	
	/**
	 * Treats a package as a system app when its first signature equals the first signature of the
	 * android package; a name with no installed package, or a package with no signatures, gives
	 * false.
	 */
	boolean isSystemApp(Context context, String packageName) {
	    try {
	        PackageInfo targetPkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	        PackageInfo sys = context.getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
	        return targetPkgInfo != null && targetPkgInfo.signatures != null && sys.signatures[0].equals(targetPkgInfo.signatures[0]);
	    } catch (NameNotFoundException e) {
	    }
	    return false;
	}

}
