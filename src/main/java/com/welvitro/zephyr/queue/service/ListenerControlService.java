package com.welvitro.zephyr.queue.service;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.config.JmsListenerEndpointRegistry;
import org.springframework.stereotype.Service;

/**
 * Service that provides methods to control JMS listeners
 * Uses JmsListenerEndpointRegistry to manage listener lifecycle
 *
 */
@Service
@Slf4j
public class ListenerControlService {

    private static final String JMS_LISTENER_ID = "jmsDefaultListenerId";

    private final JmsListenerEndpointRegistry registry;

    private static final String LISTENER_STARTED = "Listener started";
    private static final String LISTENER_STOPPED = "Listener stopped";
    private static final String LISTENER_NOT_FOUND = "Listener not found";

    /**
     * Constructs a new ListenerControlService with the specified registry
     * @param registry The JMS listener endpoint registry to manage listeners
     */
    @Autowired
    public ListenerControlService(JmsListenerEndpointRegistry registry) {
        this.registry = registry;
    }
    /**
     * Starts the JMS listener with the ID defined in JMS_LISTENER_ID
     * @return success message "Listener started" if the listener was found and started,
     *         or "Listener not found" if the listener could not be found
     */
    public String startListener() {
        if (Objects.nonNull(registry.getListenerContainer(JMS_LISTENER_ID))){
            registry.getListenerContainer(JMS_LISTENER_ID).start();
            log.info(LISTENER_STARTED);
            return LISTENER_STARTED;
        }else {
            // A missing container is reported as an ordinary return string, not an exception, so
            // callers must compare the text.
            return LISTENER_NOT_FOUND;
        }
    }

    /**
     * Stops the container with the JMS_LISTENER_ID id and returns "Listener stopped", or "Listener
     * not found" when the registry has no such container.
     */
    public String stopListener() {
        if (Objects.nonNull(registry.getListenerContainer(JMS_LISTENER_ID))){
            registry.getListenerContainer(JMS_LISTENER_ID).stop();
            log.info(LISTENER_STOPPED);
            return LISTENER_STOPPED;
        }else {
            return LISTENER_NOT_FOUND;
        }

    }
}
