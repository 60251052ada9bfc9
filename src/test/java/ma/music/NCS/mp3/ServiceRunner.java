package ma.music.NCS.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for services under Robolectric, which only records the app's requests:
 * creates each service once, delivers start intents and binds, and lets IntentService workers,
 * AsyncTasks and the main looper finish.
 */
public class ServiceRunner {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new LinkedHashMap<>();
	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	/** Robolectric also records a bindService intent as a start; the system does not start the service for it. */
	private final Set<Intent.FilterComparison> bindings = new HashSet<>();
	private int startId;

	public ServiceRunner() {
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
	}

	/** The running instance of the service, created on first use. */
	public <T extends Service> T get(Class<T> type) {
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create().get());
		}
		return type.cast(services.get(type));
	}

	/** Delivers a start intent to the service it names, then settles. */
	public Service start(Intent intent) {
		Service service = deliver(intent);
		settle();
		return service;
	}

	/** Delivers a start intent to the service it names and lets its work run on without waiting. */
	public Service deliver(Intent intent) {
		Service service = get(serviceClass(intent));
		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	/** Delivers every start the app has asked for so far, including those that follow from them. */
	public void deliverStarts() {
		Intent intent;
		settle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!bindings.contains(new Intent.FilterComparison(intent))) {
				start(intent);
			}
		}
	}

	/** Answers the app's bindService(intent) for the given service with the service's binder. */
	public <T extends Service> T bindable(Class<T> type, Intent intent) {
		T service = get(type);
		IBinder binder = service.onBind(intent);
		bindings.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), binder);
		return service;
	}

	/** Waits for the IntentService workers to finish their queues, runs the AsyncTasks, then the main looper. */
	public void settle() {
		for (Service service : services.values()) {
			if (service instanceof IntentService) {
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
			}
		}
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys the services, as the system does when they stop. */
	public void destroyAll() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
