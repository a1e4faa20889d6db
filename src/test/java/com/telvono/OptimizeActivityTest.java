/*
 * Tests the memory optimizer screen against a faked device. The Device shadow gives each process
 * memory from its pid and kills a package by dropping its background entries. phone fills the
 * process table and installs packages with labels, icons and one of two signatures. The tests
 * cover which apps are listed and in what order, stopping a row with its collapse animation,
 * refresh while a load is pending and the result on back. They also cover the helpers that read
 * total memory and CPU times. Several tests swap the AsyncTask executor for a list, so a load can
 * be held and run at a chosen moment.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptimizeActivityTest.Device.class)
public class OptimizeActivityTest {

	/** The device's process table: each process uses its pid times 1000 KB, and a kill ends the package's background processes. */
	@Implements(ActivityManager.class)
	public static class Device extends ShadowActivityManager {
		/**
		 * Only pids[0] is read and a single entry comes back; pid 9 gives a dalvikPss of 9000,
		 * shown as 9000 KB.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo memory = new Debug.MemoryInfo();
			memory.dalvikPss = pids[0] * 1000;
			return new Debug.MemoryInfo[] { memory };
		}

		@Override
		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			// Only the package's entries marked background go. Another process of that package at
			// a different importance stays in the table.
			List<RunningAppProcessInfo> left = new ArrayList<>(getRunningAppProcesses());
			left.removeIf(p -> p.processName.equals(packageName) && p.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
			setProcesses(left);
		}
	}

	Context app;
	ShadowPackageManager packages;
	/**
	 * Grows with each run call; the whole list is handed to the shadow after every addition.
	 */
	List<RunningAppProcessInfo> running = new ArrayList<>();

	@Before
	public void phone() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		packages = shadowOf(app.getPackageManager());
		// Besides this app's own process, one process has no installed package and one package is
		// installed with platformSigned true. Another name has a colon suffix and no package.
		// Notes has two processes, and game and mail are installed with platformSigned false, mail
		// running as visible.
		install("android", "Android System", true);
		run("com.telvono", 1, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		run("com.android.phone", 2, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		run("com.vendor.updater", 3, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		install("com.vendor.updater", "Updater", true);
		run("com.example.nameless:remote", 4, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		run("com.example.notes", 5, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// Pid 3 is used twice; the table does not require unique pids.
		run("com.example.notes", 3, RunningAppProcessInfo.IMPORTANCE_SERVICE);
		install("com.example.notes", "Notes", false);
		run("com.example.game", 9, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		install("com.example.game", "Game", false);
		run("com.example.mail", 8, RunningAppProcessInfo.IMPORTANCE_VISIBLE);
		install("com.example.mail", "Mail", false);
	}

	void run(String name, int pid, int importance) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(name, pid, null);
		process.importance = importance;
		running.add(process);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
	}

	void install(String name, String label, boolean platformSigned) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		// The flag only chooses between two fixed signature byte strings.
		info.signatures = new Signature[] { new Signature(platformSigned ? "0a0b" : "0c0d") };
		packages.installPackage(info);
		packages.setApplicationIcon(name, new ColorDrawable());
	}

	/**
	 * 300 ms of main-looper time lets the first load post its rows.
	 */
	OptimizeActivity open() {
		OptimizeActivity optimizer = Robolectric.buildActivity(OptimizeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return optimizer;
	}

	/**
	 * Reads from the list's laid-out child views, so row must be one of them.
	 */
	static String text(ListView list, int row, int view) {
		return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
	}

	@Test
	public void listsStoppableAppsFirstEachGroupLargestFirst() {
		OptimizeActivity optimizer = open();
		ListView list = optimizer.findViewById(R.id.listOfProcesess);
		ListAdapter rows = list.getAdapter();
		assertEquals(4, rows.getCount());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			names.add(text(list, i, R.id.txtProcessTitle));
		}
		// Expected rows: game 9000 KB and notes 5000 KB, then mail 8000 KB and notes 3000 KB, each
		// group largest first. Left out are this app, the process with no installed package, the
		// colon-suffixed one and the package installed with platformSigned true.
		assertEquals(Arrays.asList("Game", "Notes", "Mail", "Notes"), names);
		assertEquals("9000 KB", text(list, 0, R.id.txtProcessSize));
		// The share is the row's KB over total memory times 100, shown with two decimals; the bar
		// gets (int) (share + 0.5), rounding half up.
		float share = 9000f / optimizer.getTotalMemoryInKB() * 100;
		assertEquals(String.format("%.2f", share) + "%", text(list, 0, R.id.txtProcessConsumption));
		assertEquals((int) (share + 0.5f), ((ProgressBar) list.getChildAt(0).findViewById(R.id.pgConsumption)).getProgress());
		assertFalse(optimizer.dialog != null && optimizer.dialog.isShowing());
	}

	@Test
	public void stoppingABackgroundAppFreesItsMemoryAndReloads() {
		OptimizeActivity optimizer = open();
		ListView list = optimizer.findViewById(R.id.listOfProcesess);
		ListAdapter before = list.getAdapter();
		// The height is kept to check that the collapse animation leaves the reused row view at
		// its old height.
		int height = list.getChildAt(0).getHeight();
		List<Runnable> reload = new ArrayList<>();
		// From here, tasks queue instead of running, so the reload after the stop can be run later
		// by hand.
		ShadowPausedAsyncTask.overrideExecutor(reload::add);
		list.getChildAt(0).findViewById(R.id.btnStopProcess).performClick();
		// The freed amount is the row's memory: pid 9 at 1000 KB each.
		assertEquals("Stopped, freeing 9000 KB of memory.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OptimizeActivity.ANIMATION_DURATION + 400));
		// After the collapse, before any reload, the first row view is shown again at full height
		// with notes in it.
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
		assertEquals(height, list.getChildAt(0).getHeight());
		assertEquals("Notes", text(list, 0, R.id.txtProcessTitle));
		// Running the held reload builds a new adapter of three rows.
		reload.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, list.getAdapter());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Notes", text(list, 0, R.id.txtProcessTitle));
	}

	@Test
	public void refreshDuringTheCollapseKeepsTheReloadedList() {
		OptimizeActivity optimizer = open();
		ListView list = optimizer.findViewById(R.id.listOfProcesess);
		list.getChildAt(0).findViewById(R.id.btnStopProcess).performClick();
		// The refresh runs at once under the inline executor and loads three rows. Tasks after it
		// are only queued, so the list after the collapse ends has to be the one the refresh
		// loaded.
		optimizer.btnRefresh.performClick();
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OptimizeActivity.ANIMATION_DURATION + 400));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Notes", text(list, 0, R.id.txtProcessTitle));
	}

	@Test
	public void appsThatKeepRunningOrAreInUseCannotBeStopped() {
		OptimizeActivity optimizer = open();
		ListView list = optimizer.findViewById(R.id.listOfProcesess);
		// The test expects both clicks only to toast; all four rows stay.
		list.getChildAt(1).findViewById(R.id.btnStopProcess).performClick();
		assertEquals("Cannot stop Notes while it is in use.", ShadowToast.getTextOfLatestToast());
		list.getChildAt(2).findViewById(R.id.btnStopProcess).performClick();
		assertEquals("Cannot stop Mail while it is in use.", ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void refreshReloadsUnlessALoadRuns() {
		List<Runnable> queued = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		OptimizeActivity optimizer = Robolectric.buildActivity(OptimizeActivity.class).setup().get();
		// Setup's load is still queued, so this refresh adds nothing; after it runs and the looper
		// posts its result, a refresh queues a second task.
		optimizer.btnRefresh.performClick();
		assertEquals(1, queued.size());
		queued.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		optimizer.btnRefresh.performClick();
		assertEquals(2, queued.size());
	}

	@Test
	public void backLeavesWithResultOk() {
		OptimizeActivity optimizer = open();
		optimizer.onBackPressed();
		assertTrue(optimizer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(optimizer).getResultCode());
	}

	@Test
	public void processesSortLargestFirst() {
		// The items differ in the seventh argument, 10 against 30, and the sort puts 30 first.
		ProcessItem small = new ProcessItem(0, "a", null, false, "a", "a", 10, 0, "");
		ProcessItem large = new ProcessItem(0, "b", null, false, "b", "b", 30, 0, "");
		List<ProcessItem> items = new ArrayList<>(Arrays.asList(small, large));
		Collections.sort(items);
		assertEquals(Arrays.asList(large, small), items);
	}

	@Test
	public void totalMemoryIsTheFirstMeminfoLine() throws Exception {
		// Reads the host's /proc/meminfo, so a Linux host is needed; its first line is MemTotal,
		// whose second field is in kB.
		BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"));
		String first = meminfo.readLine();
		meminfo.close();
		assertEquals(Long.parseLong(first.split("\\s+")[1]), new OptimizeActivity().getTotalMemoryInKB());
	}

	/**
	 * Builds a stat line with utime and stime as fields 14 and 15, followed by cutime 7 and cstime
	 * 3.
	 */
	static String stat(long utime, long stime) {
		// pid (comm) state ppid pgrp session tty_nr tpgid flags minflt cminflt majflt cmajflt utime stime cutime cstime
		return "42 (app) S 1 42 42 0 -1 4194560 900 0 3 0 " + utime + " " + stime + " 7 3";
	}

	@Test
	public void cpuUsageIsTheShareOfTheSystemTime() {
		OptimizeActivity optimizer = new OptimizeActivity();
		// The process time grows from 10 + 5 to 20 + 10, 15 ticks over 300 of system time, and (15
		// / 300) * 100 gives 5. Falling process time, zero system time or a negative field each
		// give -1.
		assertEquals(5f, optimizer.getProcessCpuUsage(stat(10, 5), stat(20, 10), 300), 0.001f);
		assertEquals(-1f, optimizer.getProcessCpuUsage(stat(20, 10), stat(10, 5), 300), 0f);
		assertEquals(-1f, optimizer.getProcessCpuUsage(stat(10, 5), stat(20, 10), 0), 0f);
		assertEquals(-1f, optimizer.getProcessCpuUsage(stat(-10, 5), stat(20, 10), 300), 0f);
	}
}
