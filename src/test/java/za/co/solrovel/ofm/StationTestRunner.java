package za.co.solrovel.ofm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import station.StationServer;

/**
 * Runs the app under Robolectric with the station stand-in up. The stand-in is loaded outside
 * Robolectric's sandbox, so every test class sees the one server and what was posted to it. Each
 * test's app goes when the test ends.
 */
public class StationTestRunner extends RobolectricTestRunner {

    public StationTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StationServer.start();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Host.AppGoes.class;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("station.")
                .build();
    }
}
