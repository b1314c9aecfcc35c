package com.welvitro.zephyr.queue.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Component;

/**
 * Service that consumes messages from ActiveMQ Artemis queue
 *
 */
@Component
@Slf4j
public class ConsumerService {

    /**
     * Listens for messages on the configured queue using the "myJmsListenerContainerFactory" container factory
     * This listener can be started/stopped at runtime using its ID
     *
     * @param message The received message
     */
    @JmsListener(
            destination = "${artemis.queue.name:myTestQueue}",
            id = "jmsDefaultListenerId",
            containerFactory = "myJmsListenerContainerFactory"
    )
    public void receive(String message) {
        // The listener id must equal JMS_LISTENER_ID in ListenerControlService, or start/stop
        // there return "Listener not found". Without artemis.queue.name set, the queue is
        // myTestQueue.
        log.info("Received message: {}", message);
    }

}
