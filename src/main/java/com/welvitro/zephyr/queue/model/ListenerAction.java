package com.welvitro.zephyr.queue.model;

/**
 * Enum representing actions for a listener
 * Specifies whether to start or stop a listener
 */
public enum ListenerAction {
    /**
     * Constant names are case-sensitive, so valueOf("start") throws; only "Start" matches.
     */
    Start,
    Stop
}
