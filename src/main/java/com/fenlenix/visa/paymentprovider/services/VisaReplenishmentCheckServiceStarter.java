/*
 * Placeholder service that starts ReplenishmentCheckService and can keep a notification up while
 * replenishment runs. onStartCommand shows the notification when configured, sets the shared
 * auto-dismiss flag, starts the check service and posts a delayed StopServiceHandler. The
 * replenishment services clear the flag when they take on work, which leaves the stop to their
 * completion listener. If the flag is still true when the handler runs, the service stops itself.
 * Reading the flag resets it to false, so each true value is used up by one handler.
 */
package com.fenlenix.visa.paymentprovider.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.MWallet;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * This is a dummy intermediate service which will be stopped via a timer.
 * The sole purpose of this service is to show up a notification until the {@link
 * ReplenishmentCheckService} has finished with replenishment process.
 */
public class VisaReplenishmentCheckServiceStarter extends Service {

    private static final Logger LOGGER = DELoggerFactory.getLogger(
            VisaReplenishmentCheckServiceStarter.class);

    private static final long DEFAULT_DISMISS_DELAY = 5000L;
    private static final String DEFAULT_CHANNEL_NAME = "Wallet Notifications";
    private static final String CHANNEL_ID = "WalletNotifications";

    /**
     * Public and static so the replenishment services in the same process can change it; it is
     * false until onStartCommand sets it.
     */
    public static final AtomicBoolean allowsAutoDismissFlag = new AtomicBoolean(false);

    public static void setAutoDismiss(boolean value) {
        LOGGER.debug("enableAutoDismiss ? {}", value);
        allowsAutoDismissFlag.set(value);
    }

    /**
     * getAndSet reads the flag and resets it in one step. After a true read, the next caller sees
     * false unless setAutoDismiss(true) runs in between.
     */
    private static boolean useAutoDismiss() {
        return allowsAutoDismissFlag.getAndSet(false);
    }

    /**
     * Holds the service weakly so a pending post does not keep it strongly reachable; if it has
     * been collected, the stop is skipped and a warning logged.
     */
    private static final class StopServiceHandler implements Runnable {

        private static final Logger LOGGER = DELoggerFactory.getLogger(StopServiceHandler.class);

        private final WeakReference<Service> serviceRef;

        public StopServiceHandler(Service s) {
            serviceRef = new WeakReference<>(s);
        }

        private void checkStopService() {
            LOGGER.debug("checkStopService");
            Service s = serviceRef.get();

            if (s != null) {
                LOGGER.debug("Valid service reference");
            } else {
                LOGGER.warn("invalid service reference: unable to stop service");
                return;
            }

            try {
                // When a replenishment service has cleared the flag in the meantime, nothing
                // happens here, and StopServiceCompletionListener stops the service instead.
                if (VisaReplenishmentCheckServiceStarter.useAutoDismiss()) {
                    LOGGER.debug("autoDismiss: stop service");
                    s.stopSelf();
                }
            } catch (Exception e) {
                LOGGER.error("checkStopService fail: {} {}", e.getMessage(), e);
            }
        }

        @Override
        public void run() {
            checkStopService();
        }

    }

    /**
     * Each start command replaces this with a new handler; handlers posted earlier stay queued and
     * still run.
     */
    private StopServiceHandler stopServiceTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // we do not use binders with this service
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.debug("onStartCommand {}", intent);

        // The flag is set only after the notification step succeeds. If building the notification
        // or reading its id throws, no check service is started and no handler is posted.
        showForegroundNotification();
        setAutoDismiss(true);

        // An explicit component intent, so it reaches ReplenishmentCheckService directly.
        Intent serviceIntent = new Intent(getApplicationContext(), ReplenishmentCheckService.class);

        intent.setPackage(getPackageName());
        startService(serviceIntent);
        prepareAutoDismiss();

        return START_NOT_STICKY;
    }

    private void prepareAutoDismiss() {
        LOGGER.debug("prepareAutoDismiss");

        stopServiceTimer = new StopServiceHandler(this);
        Handler handler = new Handler(Looper.myLooper()); // must be called from a thread with a looper
        // Example: with no configured value the handler runs 5000 ms after posting; a configured
        // 2000 makes it run after 2 seconds.
        long notificationDismissDelay = getNotificationDismissDelay();
        LOGGER.debug("auto-dismiss delay: {}", notificationDismissDelay);

        handler.postDelayed(stopServiceTimer, notificationDismissDelay);
    }

    private long getNotificationDismissDelay() {
        // The configured value is cast to Long; a value of another type makes the cast throw
        // ClassCastException.
        Long value = (Long) MWallet.getConfiguration()
                .getValueWithCast("wallet.visa.replenishNotificationDismissDelay");
        return (value == null) ? DEFAULT_DISMISS_DELAY : value.longValue();
    }

    private void showForegroundNotification() {
        // A missing config key counts as true, so the notification is shown unless it is turned
        // off explicitly; when it is off, startForeground is never called.
        if (useLegacyNotification()) {
            Notification notification = ReplenishmentSupport.createReplenishLegacyNotification(
                    this, CHANNEL_ID, getChannelName());
            startForeground(getNotificationId(), notification);
        }
    }

    /**
     * Falls back to "Wallet Notifications" when the key is absent; the channel id itself is always
     * the fixed CHANNEL_ID.
     */
    private String getChannelName() {
        String channelName = (String)MWallet.getConfiguration()
                .getValue("wallet.visa.replenishNotificationChannelName");
        return (channelName == null) ? DEFAULT_CHANNEL_NAME : channelName;
    }

    /**
     * The id is stored as a string and parsed, so "1234" gives 1234. A missing key throws
     * IllegalArgumentException and a non-numeric value throws NumberFormatException; both reach
     * onStartCommand uncaught.
     */
    private int getNotificationId() {
        String value = (String)MWallet.getConfiguration()
                .getValue("wallet.visa.replenishNotificationId");
        if (value == null) {
            throw new IllegalArgumentException("Invalid notification id");
        } else {
            return Integer.valueOf(value).intValue();
        }
    }

    private boolean useLegacyNotification() {
        Boolean isLegacyNotification = (Boolean) MWallet.getConfiguration()
                .getValueWithCast("wallet.visa.useLegacyReplenishNotification");
        return (isLegacyNotification == null) ? true : isLegacyNotification.booleanValue();
    }
}
