/*
 * Exposes POST /send, which hands the message request parameter to ProducerService for the queue
 * named by artemis.queue.name and replies with a fixed text.
 */
package com.welvitro.zephyr.queue.controller;

import com.welvitro.zephyr.queue.service.ProducerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class QueueController {
    
    @Value("${artemis.queue.name:myTestQueue}")
    private String defaultQueue;
    
    @Autowired
    private ProducerService producerService;
    
    @PostMapping("/send")
    public String send(@RequestParam String message) {
        // Always targets the configured default queue; callers cannot choose a queue through this
        // endpoint.
        producerService.send(defaultQueue, message);
        // The reply only shows that send returned without throwing; it carries no delivery result.
        return "Message sent!";
    }
}
