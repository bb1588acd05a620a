package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app's services under Robolectric, the way Android runs them:
 * a started service is created once and given each intent started for it, an IntentService's
 * worker takes its intents in order, a service that stopped itself is destroyed unless it is
 * bound, and the main looper delivers what was posted to it (local broadcasts among them).
 */
public final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so there is at most one instance per class. Insertion order fixes the
	 * order of the stop sweep.
	 */
	private final Map<String, Service> running = new LinkedHashMap<>();
	/**
	 * The host never destroys a bound service, even one that stopped itself.
	 */
	private final Set<Service> bound = new HashSet<>();
	/**
	 * Shared by all services and increasing from 1, as the start IDs are on a device.
	 */
	private int startId;

	/** Creates the service and hands its binder to whoever binds it, as Android would. */
	public <T extends Service> T bind(Class<T> serviceClass) {
		T service = Robolectric.buildService(serviceClass).create().get();
		IBinder binder = service.onBind(new Intent(app, serviceClass));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, serviceClass), binder);
		running.put(serviceClass.getName(), service);
		bound.add(service);
		return service;
	}

	/** The running instance of the service class, or null. */
	public <T extends Service> T service(Class<T> serviceClass) {
		return serviceClass.cast(running.get(serviceClass.getName()));
	}

	/** Starts the intent and runs it, and all it leads to. */
	public void start(Intent intent) {
		app.startService(intent);
		runStartedServices();
	}

	/**
	 * Runs every service started so far, then those that they start, until none is left.
	 * The intents started in one turn of the main looper reach their services before any
	 * worker takes one.
	 */
	public void runStartedServices() {
		while (true) {
			// Time passes between turns, as the services' own timestamps expect.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			// One that stopped itself meanwhile is gone; a start makes a new one.
			for (Service service : new ArrayList<>(running.values())) {
				if (shadowOf(service).isStoppedBySelf() && !bound.contains(service)) {
					running.values().remove(service);
					service.onDestroy();
				}
			}
			Set<Service> started = new LinkedHashSet<>();
			// Every intent must name its component, since getComponent() is dereferenced without a
			// check.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				Service service = running.get(intent.getComponent().getClassName());
				// Robolectric lists a bindService intent with the started ones; a bound service
				// here is started only with an action.
				if (bound.contains(service) && intent.getAction() == null) {
					continue;
				}
				if (service == null) {
					service = create(intent);
				}
				// The flags are always 0.
				service.onStartCommand(intent, 0, ++startId);
				started.add(service);
			}
			// The loop ends with the first turn in which nothing was started.
			if (started.isEmpty()) {
				return;
			}
			for (Service service : started) {
				if (service instanceof IntentService) {
					// The worker was paused at creation, so queued intents wait until this call,
					// which runs all of them.
					worker(service).idle();
				}
				if (shadowOf(service).isStoppedBySelf() && !bound.contains(service)
						&& running.values().remove(service)) {
					if (service instanceof IntentService) {
						// The worker is unpaused before onDestroy quits its looper.
						worker(service).unPause();
					}
					service.onDestroy();
				}
			}
		}
	}

	private Service create(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			serviceClass = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		if (service instanceof IntentService) {
			// Pausing here keeps the worker from handling anything before this turn's intents are
			// all delivered.
			worker(service).pause();
		}
		running.put(serviceClass.getName(), service);
		return service;
	}

	private static ShadowPausedLooper worker(Service service) {
		// This reads IntentService's private field mServiceLooper, so it depends on that field's
		// name.
		Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
		return (ShadowPausedLooper) shadowOf(looper);
	}
}
