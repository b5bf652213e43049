package za.co.solrovel.ofm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.transition.Transition;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.squareup.picasso.Picasso;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android, the app's host, does for the tests: runs the main looper, starts activities and
 * services, and ends the app when a test ends.
 */
final class Host {

    /** The services that {@link #service} created and the test has not destroyed. */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private Host() {
    }

    /**
     * Runs the main looper, its clock going with the real one, until {@code done}, as network
     * replies come in; for 20 s at most.
     */
    static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this long, so that what must not happen has had its chance to. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    /**
     * The next activity of this type that {@code from} asked for, or with no type the next one
     * asked for by action; the app's own activities of other types are passed over.
     */
    static Intent started(Activity from, Class<? extends Activity> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (type == null ? intent.getComponent() == null
                    : intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("expected " + (type == null ? "an activity by action" : type.getSimpleName()) + " to be started");
    }

    /** Starts the activity of this type that {@code from} asked for. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Creates the content providers that the manifest declares, as Android does when the app starts. */
    static void installProviders() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Ends the shared-element enter transition, as the window does once it has run. */
    @SuppressWarnings("unchecked")
    static void endEnterTransition(Activity activity) throws ReflectiveOperationException {
        Transition transition = activity.getWindow().getSharedElementEnterTransition();
        Field listeners = Transition.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (Transition.TransitionListener listener : new ArrayList<>((List<Transition.TransitionListener>) listeners.get(transition))) {
            listener.onTransitionEnd(transition);
        }
    }

    /** Creates the app's service of this type, as Android does when it is started or bound. */
    static <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /** Destroys a service that {@link #service} created, as Android does when it is let go. */
    static void destroy(ServiceController<?> service) {
        services.remove(service);
        service.get().onDestroy();
    }

    /**
     * Ends, after each test, what the test started, as Android does when the app goes: its
     * picture loader, its screens, its services and its requests; so nothing from one test reaches
     * the next.
     */
    public static final class AppGoes extends DefaultTestLifecycle {

        @Override
        public void beforeTest(Method method) {
            services.clear();
        }

        @Override
        public void afterTest(Method method) {
            try {
                endPictures();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            Instrumentation android = ShadowInstrumentation.getInstrumentation();
            ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
            for (Activity screen : screens.getActivitiesInStage(Stage.RESUMED)) {
                android.callActivityOnPause(screen);
            }
            for (Stage stage : new Stage[]{Stage.STARTED, Stage.PAUSED}) {
                for (Activity screen : screens.getActivitiesInStage(stage)) {
                    android.callActivityOnStop(screen);
                }
            }
            for (Stage stage : new Stage[]{Stage.CREATED, Stage.STOPPED, Stage.RESTARTED}) {
                for (Activity screen : screens.getActivitiesInStage(stage)) {
                    android.callActivityOnDestroy(screen);
                }
            }
            for (ServiceController<?> service : new ArrayList<>(services)) {
                destroy(service);
            }
            AppController.getInstance().getRequestQueue().cancelAll(request -> true);
            AppController.getInstance().getRequestQueue().stop();
        }

        /**
         * Shuts the app's picture loader down, so the next test's app makes its own. Robolectric
         * clears every looper's queue between tests, the loader's own thread too; a load that was
         * in flight then never finishes, and a later load of the same picture waits on it.
         */
        private static void endPictures() throws ReflectiveOperationException {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            Picasso loader = (Picasso) singleton.get(null);
            if (loader != null) {
                singleton.set(null, null);
                loader.shutdown();
            }
        }
    }
}
