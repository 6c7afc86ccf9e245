/*
 * TimerTask that makes the given service broadcast operation code 16 each time it runs.
 */
package com.pelralia.MTLib;

import java.util.TimerTask;

public final class RequestExtraTask extends TimerTask {
	final BaseService service;
	public RequestExtraTask(final BaseService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.requestExtraOperation();
	}
}
