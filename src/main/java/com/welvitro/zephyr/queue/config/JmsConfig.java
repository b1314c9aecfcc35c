/*
 * Defines the JMS client side: a connection factory aimed at the same artemis.tcp.ip and
 * artemis.tcp.port values the broker acceptor uses, and a listener container factory built on it.
 * Listener containers created from that factory do not start with the application context, so they
 * stay idle until something starts them explicitly.
 */
package com.welvitro.zephyr.queue.config;

import jakarta.jms.ConnectionFactory;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;
import org.springframework.jms.config.JmsListenerContainerFactory;

@Configuration
public class JmsConfig {
    
    @Value("${artemis.tcp.ip:localhost}")
    private String brokerIp;
    
    @Value("${artemis.tcp.port:61616}")
    private int brokerPort;
    
    @Bean(name = "myJmsListenerContainerFactory")
    public JmsListenerContainerFactory<?> myJmsListenerContainerFactory(@Qualifier("jmsConnectionFactory") ConnectionFactory connectionFactory) {
        DefaultJmsListenerContainerFactory factory = new DefaultJmsListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        // With auto-startup off, containers from this factory do not consume messages when the
        // context starts.
        factory.setAutoStartup(false);
        return factory;
    }
    
    @Bean(name = "jmsConnectionFactory")
    public ConnectionFactory activeMQConnectionFactory() {
        return new ActiveMQConnectionFactory("tcp://" + brokerIp + ":" + brokerPort);
    }
}
