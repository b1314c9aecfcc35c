/*
 * Reports queue metrics over HTTP by reading attributes of one Artemis queue MBean from the
 * injected MBeanServer. Both endpoints build the same object name from nodeName and the queue name
 * in the path. That name assumes an anycast queue whose address has the same name as the queue.
 * Because nodeName reads the property ArtemisConfig uses for the broker name, with the same
 * default, the broker key matches the embedded broker. Lookup and attribute errors are declared
 * and propagate unchanged, so a missing queue surfaces as InstanceNotFoundException rather than an
 * empty result.
 */
package com.welvitro.zephyr.queue.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/queue")
public class QueueStatusController {
    
    @Autowired
    private MBeanServer mBeanServer;
    
    /**
     * Must equal the embedded broker's name for the object names below to match; the shared
     * property and default keep them aligned.
     */
    @Value("${artemis.node.name:ze-artemis}")
    String nodeName;
    
    
    /**
     * These constants are the MBean attribute names and also serve as keys in the statistics
     * output.
     */
    public static final String ATTRIBUTE_NAME = "Name";
    public static final String ATTRIBUTE_CONSUMER_COUNT = "ConsumerCount";
    public static final String ATTRIBUTE_MESSAGE_COUNT = "MessageCount";
    public static final String ATTRIBUTE_PERSISTENT_SIZE = "PersistentSize";
    public static final String ATTRIBUTE_DURABLE = "Durable";
    public static final String ATTRIBUTE_ENABLED = "Enabled";
    public static final String ATTRIBUTE_PAUSED = "Paused";
    
    @GetMapping("/{queueName}/status")
    public String getQueueStatus(@PathVariable String queueName) throws Exception {
        // With nodeName "ze-artemis" and queue "orders", this yields
        // broker="ze-artemis",component=addresses,address="orders",subcomponent=queues,routing-type="anycast",queue="orders";
        // a queue name containing an unescaped double quote breaks the quoted value and makes the
        // constructor throw MalformedObjectNameException.
        ObjectName objectName = new ObjectName(String.format("org.apache.activemq.artemis:broker=\"%s\",component=addresses,address=\"%s\",subcomponent=queues,routing-type=\"anycast\",queue=\"%s\"", nodeName, queueName, queueName));
        // Only the message count is returned, as its string form.
        Object messageCount = mBeanServer.getAttribute(objectName, ATTRIBUTE_MESSAGE_COUNT);
        return messageCount.toString();
    }
    
    @GetMapping("/statistics/{queueName}")
    public String getQueueStatistics(@PathVariable String queueName) throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        
        // The same object name as the status endpoint, so both endpoints resolve the same MBean.
        ObjectName objectName = new ObjectName(String.format("org.apache.activemq.artemis:broker=\"%s\",component=addresses,address=\"%s\",subcomponent=queues,routing-type=\"anycast\",queue=\"%s\"", nodeName, queueName,
            queueName));
        
        // LinkedHashMap keeps insertion order, so the output always lists Name, ConsumerCount,
        // MessageCount, PersistentSize, Durable, Enabled, Paused in that sequence.
        Map<String, Object> details = new LinkedHashMap<>();
        // Each attribute is read in a separate call, so the values can come from slightly
        // different moments rather than one snapshot.
        details.put(ATTRIBUTE_NAME, mBeanServer.getAttribute(objectName, ATTRIBUTE_NAME));
        details.put(ATTRIBUTE_CONSUMER_COUNT, mBeanServer.getAttribute(objectName, ATTRIBUTE_CONSUMER_COUNT));
        details.put(ATTRIBUTE_MESSAGE_COUNT, mBeanServer.getAttribute(objectName, ATTRIBUTE_MESSAGE_COUNT));
        details.put(ATTRIBUTE_PERSISTENT_SIZE, mBeanServer.getAttribute(objectName, ATTRIBUTE_PERSISTENT_SIZE));
        details.put(ATTRIBUTE_DURABLE, mBeanServer.getAttribute(objectName, ATTRIBUTE_DURABLE));
        details.put(ATTRIBUTE_ENABLED, mBeanServer.getAttribute(objectName, ATTRIBUTE_ENABLED));
        details.put(ATTRIBUTE_PAUSED, mBeanServer.getAttribute(objectName, ATTRIBUTE_PAUSED));
        
        // Map.toString produces text such as {Name=orders, ConsumerCount=1, MessageCount=0, ...},
        // not JSON.
        return details.toString();
    }
}
