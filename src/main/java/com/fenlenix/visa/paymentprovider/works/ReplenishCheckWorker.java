/*
 * Runs as a WorkManager job that, when its input flag asks for it, starts the replenishment-check
 * service through an explicit intent. The constructor reads the input data once, so doWork and the
 * service launch use fields fixed before the job runs. An exception while starting the service
 * becomes a retry until the run count reaches the threshold, then a failure.
 */
package com.fenlenix.visa.paymentprovider.works;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentCheckServiceStarter;

import org.slf4j.Logger;

public class ReplenishCheckWorker extends Worker {
	private static final Logger LOGGER = DELoggerFactory.getLogger(ReplenishCheckWorker.class);

	public static final String DEFAULT_WORKER_TAG = "ReplenishCheckWorker_Id";
	/**
	 * Used when the input has no threshold: with 2, attempts 0 and 1 retry after an exception and
	 * attempt 2 fails.
	 */
	private static final int DEFAULT_THRESHOLD = 2;
	public static final String USE_FOREGROUND_KEY = "useForeground";
	public static final String TOKENS_ARRAY_KEY = "tokenKeyArray";
	public static final String THRESHOLD_KEY = "threshold";

	private boolean useForeground;
	private int threshold;

	/**
	 * @param appContext   The application {@link Context}
	 * @param workerParams Parameters to setup the internal state of this worker
	 */
	public ReplenishCheckWorker(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
		initWithData();
	}

	private void initWithData() {
		Data data = getInputData();
		// Defaults to true, so work enqueued without this key still starts the service.
		this.useForeground = data.getBoolean(USE_FOREGROUND_KEY, true);
		this.threshold = data.getInt(THRESHOLD_KEY, DEFAULT_THRESHOLD);
	}

	@Override
	public Result doWork() {
		try {
			// With the flag false nothing is started and the job still reports success.
			if (useForeground) {
				useServiceToReplenish();
			}
			return Result.success();
		} catch (Exception e) {
			LOGGER.error("Exception in doWork {} {}", e.getMessage(), e);
			// getRunAttemptCount starts at 0, so the job retries only while the count is below
			// threshold.
			if (getRunAttemptCount() < threshold) {
				return Result.retry();
			} else {
				return Result.failure();
			}
		}
	}

	private void useServiceToReplenish() {
		LOGGER.debug("useServiceToReplenish");

		boolean useForegroundService = useForeground;
		Intent intent = new Intent(getApplicationContext(), VisaReplenishmentCheckServiceStarter.class);
		intent.putExtra(USE_FOREGROUND_KEY, useForegroundService);
		intent.setPackage(getApplicationContext().getPackageName());
		startService(intent);
	}

	private void startService(final Intent intent) {
		// From API 26 the foreground variant is required to start a service from the background,
		// and the started service must then call startForeground promptly.
		if (Build.VERSION.SDK_INT >= 26) {
			getApplicationContext().startForegroundService(intent);
		} else {
			getApplicationContext().startService(intent);
		}
	}
}
