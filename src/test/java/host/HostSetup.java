package host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The host's set-up, run by Robolectric before each Application starts (named in
 * META-INF/services): a fresh AndroidKeyStore, as a newly installed app sees it, on a device with
 * a secure lock screen (the wallet SDK starts only on one; a test may turn it off).
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        new ShadowKeyguardManager().setIsDeviceSecure(true);
    }
}
