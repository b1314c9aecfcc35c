/*
 * Exposes POST /listener, which binds the action request parameter to a ListenerAction constant
 * and delegates Start or Stop to ListenerControlService, returning that service's string. Any
 * other constant is logged and answered with BadRequestException.
 */
package com.welvitro.zephyr.queue.controller;

import com.welvitro.zephyr.queue.model.ListenerAction;
import com.welvitro.zephyr.queue.service.ListenerControlService;

import org.apache.coyote.BadRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ListenerController {
    
    private static final Logger log = LoggerFactory.getLogger(ListenerController.class);
    
    @Autowired
    private ListenerControlService listenerControlService;
    
    @PostMapping("/listener")
    public String controlListener(@RequestParam("action") ListenerAction action) throws BadRequestException {
        // action is already an enum constant, so comparing names ignoring case matches exactly the
        // Start constant; request text that names no constant fails binding before this method
        // runs.
        if (ListenerAction.Start.name().equalsIgnoreCase(action.name())) {
            return listenerControlService.startListener();
        } else if (ListenerAction.Stop.name().equalsIgnoreCase(action.name())) {
            return listenerControlService.stopListener();
        } else {
            log.error("Action incorrect or not provide : {}", action);
            throw new BadRequestException("Please provide correct action type");
        }
    }
    
}
