package com.pelmerix;

import java.security.Permission;

/** Turns System.exit into a SecurityException, so that a test sees the app end and goes on. */
class ExitBlocker extends SecurityManager {

	volatile boolean exited;

	static ExitBlocker install() {
		final ExitBlocker blocker = new ExitBlocker();
		System.setSecurityManager(blocker);
		return blocker;
	}

	static void uninstall() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkPermission(Permission permission) {
	}

	@Override
	public void checkExit(int status) {
		exited = true;
		throw new SecurityException("System.exit(" + status + ")");
	}
}
