/*
 * Runs a one-off WorkManager job that turns the long token keys from its input data into TokenKey
 * objects. It hands them to a single replenishment task and picks the ODA or regular variant by an
 * input flag. The input is read once in the constructor. doWork converts the keys, runs the task
 * on the worker thread and turns any exception into a failure without retry.
 */
package com.fenlenix.visa.paymentprovider.works;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.visa.paymentprovider.services.tasks.AbstractReplenishTask;
import com.fenlenix.visa.paymentprovider.services.tasks.ReplenishODATask;
import com.fenlenix.visa.paymentprovider.services.tasks.ReplenishTask;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.ArrayList;

import org.slf4j.Logger;

public class ReplenishTokensWorker extends Worker {

	private static final Logger LOGGER = DELoggerFactory.getLogger(ReplenishTokensWorker.class);
	/**
	 * Fallback for a missing threshold, which is always the case for jobs from
	 * scheduleReplenishment.
	 */
	private static final int DEFAULT_THRESHOLD = 2;
	public static final String TOKENS_ARRAY_KEY = "tokenKeyArray";
	public static final String THRESHOLD_KEY = "threshold";
	public static final String IS_ODA_REPLENISHMENT_KEY = "isODAReplenishment";

	private long[] tokensKeysArray;
	private int threshold;
	private boolean isODAReplenish;

	/**
	 * @param context      The application {@link Context}
	 * @param workerParams Parameters to setup the internal state of this worker
	 */
	public ReplenishTokensWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		init(workerParams.getInputData());
	}

	private void init(Data data) {
		LOGGER.debug("init worker with: {}", data);
		// Stays null when the key is absent; getRequiredTokens turns that into an empty list.
		this.tokensKeysArray = data.getLongArray(TOKENS_ARRAY_KEY);
		this.threshold = data.getInt(THRESHOLD_KEY, DEFAULT_THRESHOLD);
		this.isODAReplenish = data.getBoolean(IS_ODA_REPLENISHMENT_KEY, false);
		LOGGER.debug("tokensKeysArray: {}, threshold: {}, isODAReplenish: {}", tokensKeysArray, threshold, isODAReplenish);
	}

	@Override
	public Result doWork() {
		LOGGER.debug("start replenish work");
		try {
			ArrayList<TokenKey> tokenKeyList = getRequiredTokens();
			LOGGER.debug("tokenKeyList {}", tokenKeyList);
			// An empty list, such as one from a missing key array, still goes to the task.
			if (tokenKeyList != null) {
				useReplenishTask(tokenKeyList, isODAReplenish);
			} else {
				// With threshold 2, attempts 0, 1 and 2 retry and attempt 3 fails.
				return getRunAttemptCount() <= threshold ? Result.retry() : Result.failure();
			}
			return Result.success();
		} catch (Exception e) {
			return Result.failure();
		}
	}

	private void useReplenishTask(ArrayList<TokenKey> tokenKeyList, boolean isODAReplenish) {
		LOGGER.debug("useReplenishTask start");
		AbstractReplenishTask replenishTask;
		// true selects ReplenishODATask; the flag defaults to false when the input omits it.
		if (isODAReplenish) {
			LOGGER.debug("create ReplenishODATask");
			replenishTask = new ReplenishODATask();
		} else {
			LOGGER.debug("create ReplenishTask");
			replenishTask = new ReplenishTask();
		}

		replenishTask.processReplenishment(tokenKeyList);
	}

	private ArrayList<TokenKey> getRequiredTokens() {
		LOGGER.debug("getRequiredTokens");
		ArrayList<TokenKey> result = new ArrayList<>();
		// Returns an empty list rather than null, so the caller always gets a usable list.
		if (tokensKeysArray == null) {
			return result;
		}
		LOGGER.debug("Create token keys starting to tokensKeysArray {}", (Object) tokensKeysArray);
		for (long tokenKey : tokensKeysArray) {
			result.add(new TokenKey(tokenKey));
		}
		return result;
	}
}
