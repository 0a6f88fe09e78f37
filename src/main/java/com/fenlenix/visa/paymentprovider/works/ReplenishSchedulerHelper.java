/*
 * Builds and enqueues the WorkManager requests for replenishment, each gated on a connected
 * network. One is a unique periodic check that runs ReplenishCheckWorker; the others are one-off
 * jobs that run ReplenishTokensWorker. Input data keys come from the worker classes' constants, so
 * both sides stay in step. isWorkScheduled looks up work by tag and waits for the answer.
 */
package com.fenlenix.visa.paymentprovider.works;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ReplenishSchedulerHelper {
	private static final Logger LOGGER = DELoggerFactory.getLogger(ReplenishSchedulerHelper.class);

	/**
	 * Below API 26 nothing is scheduled. The interval goes to WorkManager unchanged, and
	 * WorkManager applies its own minimum period to periodic work.
	 */
	public static void startReplenishCheckScheduler(long intervalInMinutes) {
		LOGGER.debug("startReplenishCheckScheduler... intervalInMinutes {} " , intervalInMinutes);
		if (isApi26orHigher()) {
			startPeriodicWork(intervalInMinutes, true);
		}
	}

	private static boolean isApi26orHigher() {
		return Build.VERSION.SDK_INT >= 26;
	}

	private static void startPeriodicWork(long intervalInMinutes, boolean useServiceToReplenish) {
		LOGGER.debug("replenish periodic work subscription... useForegroundService: {}", useServiceToReplenish);
		PeriodicWorkRequest periodicWorkRequest = createPeriodicWorkRequest(intervalInMinutes, useServiceToReplenish);
		// With KEEP, an existing periodic job under this name is left as it is, so a second call
		// with a different interval has no effect while that work still exists.
		WorkManager.getInstance().enqueueUniquePeriodicWork(ReplenishCheckWorker.DEFAULT_WORKER_TAG, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
	}

	/**
	 * No threshold is put in the data, so the worker falls back to its default of 2. Each call
	 * enqueues a new job without a unique name, so repeated calls create separate jobs.
	 */
	public static void scheduleReplenishment(long[] tokenKeyArray, boolean isODA) {
		Constraints constraints = getDefaultReplenishmentConstraints();
		Data data = new Data.Builder()
				.putLongArray(ReplenishTokensWorker.TOKENS_ARRAY_KEY, tokenKeyArray)
				.putBoolean(ReplenishTokensWorker.IS_ODA_REPLENISHMENT_KEY, isODA)
				.build();
		OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ReplenishTokensWorker.class)
				.setConstraints(constraints)
				.setInputData(data)
				.build();
		WorkManager.getInstance().enqueue(worker);
	}

	private static PeriodicWorkRequest createPeriodicWorkRequest(long intervalInMinutes, boolean useServiceToReplenish) {
		Constraints constraints = getDefaultReplenishmentConstraints();
		Data data = new Data.Builder().putBoolean(ReplenishCheckWorker.USE_FOREGROUND_KEY, useServiceToReplenish).build();
		// The tag equals the unique work name, so isWorkScheduled(DEFAULT_WORKER_TAG) finds this
		// request.
		return new PeriodicWorkRequest.Builder(ReplenishCheckWorker.class, intervalInMinutes, TimeUnit.MINUTES)
				.addTag(ReplenishCheckWorker.DEFAULT_WORKER_TAG)
				.setConstraints(constraints)
				.setInputData(data)
				.build();
	}

	private static Constraints getDefaultReplenishmentConstraints() {
		return new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
	}

	public static boolean isWorkScheduled(String tag) {
		ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance().getWorkInfosByTag(tag);
		try {
			boolean running = false;
			// get() blocks the calling thread until WorkManager returns the list.
			List<WorkInfo> workInfoList = statuses.get();
			for (WorkInfo workInfo : workInfoList) {
				WorkInfo.State state = workInfo.getState();
				// The non-short-circuit | gives the same result as || here. Only RUNNING or
				// ENQUEUED count, so blocked, succeeded, failed or cancelled work reads as not
				// scheduled.
				running = state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
				if (running) {
					return true;
				}
			}
		} catch (ExecutionException | InterruptedException e) {
			// On an execution error or an interrupt, the error is logged and the method falls
			// through to return false.
			LOGGER.error("isWorkScheduled error: {}", e.getMessage(), e);
		}
		return false;
	}

}
