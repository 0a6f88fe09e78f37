package host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's set-up, run by Robolectric before each Application starts (named in
 * META-INF/services): a fresh AndroidKeyStore, as a newly installed app sees it.
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
