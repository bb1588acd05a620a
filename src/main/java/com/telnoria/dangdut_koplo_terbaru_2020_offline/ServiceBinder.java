package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; hands the service itself to a bound client.
 */
class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the service object itself, so a client can call it directly.
	 */
	T getService() {
		return service;
	}
}
