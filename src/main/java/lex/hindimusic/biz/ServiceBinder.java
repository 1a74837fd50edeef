package lex.hindimusic.biz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the bound clients of a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Weak, so a client holding the binder does not keep the service alive, and get() may
		// return null.
		this.serviceReference = new WeakReference<>(service);
	}
}
