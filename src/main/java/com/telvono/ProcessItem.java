/*
 * Holds one listed process's data for the optimize screen and orders items so that larger PSS
 * sizes come first.
 */
package com.telvono;

import android.graphics.drawable.Drawable;

public class ProcessItem implements Comparable<ProcessItem> {
	
	public ProcessItem(int priority, String appName, Drawable App_icon,boolean alreadyKilled, String packageName, String processName, int PSSinKB, float cpuUsage, String updateTime)
	{		
		this.appName = appName;
		this.priority = priority;
		this.alreadyKilled = alreadyKilled;
		this.packageName = packageName;
		this.processName = processName;
		this.PSSinKB = PSSinKB;
		this.cpuUsage = cpuUsage;
		this.updateTime = updateTime;
		this.app_icon = App_icon;
	}

	String appName;
	int priority;
	boolean alreadyKilled;
	String packageName = "";
	String processName;
	int PSSinKB;	
	float cpuUsage;
	String updateTime;
	Drawable app_icon;
	
	@Override
	public int compareTo(ProcessItem itemToCompare) {
		// Subtracts this size from the other's: 800 against 1200 gives 400, so the 800 KB item
		// sorts after the 1200 KB one.
		return itemToCompare.PSSinKB - this.PSSinKB;
	}
	
	
}
