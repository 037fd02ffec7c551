package com.soltevo.common.platform.windows;

/**
 * The state of a Windows service, as the service manager (sc query) names it.
 */
public enum ServiceState {
    STOPPED,
    START_PENDING,
    STOP_PENDING,
    RUNNING,
    CONTINUE_PENDING,
    PAUSE_PENDING,
    PAUSED
}
