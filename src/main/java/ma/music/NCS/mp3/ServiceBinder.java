package ma.music.NCS.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients; it holds the service weakly. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
