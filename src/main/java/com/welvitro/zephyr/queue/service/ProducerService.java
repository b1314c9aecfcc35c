package com.welvitro.zephyr.queue.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Service;

/**
 * Service responsible for sending messages to ActiveMQ Artemis queues
 *
 */
@Service
@Slf4j
public class ProducerService {

    @Autowired
    private JmsTemplate jmsTemplate;

    /**
     * Sends a message to the specified destination queue
     *
     * @param destination The name of the queue to send the message to
     * @param message The message content to be sent
     */
    public void send(String destination, String message) {
        log.info("Sending message to queue: {}", destination);
        // The template's message converter turns the String into a JMS message. The name resolves
        // to a queue unless the template is set to pub-sub.
        jmsTemplate.convertAndSend(destination, message);
    }

}
