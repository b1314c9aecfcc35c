/*
 * Builds, configures and starts an embedded Artemis broker as a Spring bean, using property values
 * injected into fields with defaults. embeddedActiveMQ sets persistent NIO journal directories and
 * one TCP acceptor. It optionally adds clustering, applies one address setting to every address,
 * and then starts the broker before returning it. When clustering is enabled, the node list and
 * the primary node name are both checked first, because addCluster calls get() on both Optionals.
 * addCluster picks a shared-store primary or backup policy by comparing names, and builds one
 * static connector per listed node from environment properties.
 */
package com.welvitro.zephyr.queue.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.activemq.artemis.core.config.ClusterConnectionConfiguration;
import org.apache.activemq.artemis.core.config.ha.SharedStoreBackupPolicyConfiguration;
import org.apache.activemq.artemis.core.config.ha.SharedStorePrimaryPolicyConfiguration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.JournalType;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jms.annotation.EnableJms;

@Slf4j
@Configuration
@EnableJms
public class ArtemisConfig {
                
                @Value("${artemis.tcp.ip:localhost}")
                private String brokerIp;
                
                @Value("${artemis.tcp.port:61616}")
                private int brokerPort;
                
                /**
                 * A comma-separated list of node names, each later used as a key segment in
                 * artemis.node.<name>.ip and artemis.node.<name>.port; an empty value is rejected
                 * when clustering is on.
                 */
                @Value("${artemis.cluster.nodes:#{null}}")
                private Optional<String> clusterNodes;
                
                @Value("${artemis.queue.redelivery-delay:1000}")
                private int redeliveryDelay;
                
                @Value("${artemis.queue.max-delivery-attempts:2}")
                private int maxDeliveryAttempts;
                
                @Value("${artemis.queue.retry.interval:1000}")
                int retryInterval;
                
                /**
                 * Applied through AddressSettings to every address, alongside the redelivery,
                 * redistribution and delivery-attempt values above.
                 */
                @Value("${artemis.queue.prefetch:1}")
                int queuePrefetch;
                
                /**
                 * Used as the broker name, compared with primaryNodeName to pick the HA role, and
                 * turned into this node's own connector name <nodeName>-connector, which exists
                 * only if nodeName is also one of the listed cluster nodes.
                 */
                @Value("${artemis.node.name:ze-artemis}")
                private String nodeName;
                
                /**
                 * The default paths are relative, so they resolve against the process working
                 * directory; the shared-store policy chosen in addCluster has primary and backup
                 * use these same directories.
                 */
                @Value("${artemis.journal.directory:target/data/shared/journal}")
                private String journalDirectory;
                
                @Value("${artemis.bindings.directory:target/data/shared/bindings}")
                private String bindingsDirectory;
                
                @Value("${artemis.paging.directory:target/data/shared/paging}")
                private String pagingDirectory;
                
                @Value("${artemis.large-messages.directory:target/data/shared/large-messages}")
                private String largeMessagesDirectory;
                
                @Value("${artemis.cluster.name:#{null}}")
                private String clusterName;
                
                @Value("${artemis.redistribution.delay:1000}")
                int redistributionDelay;
                
                /**
                 * In cluster mode, the node whose nodeName equals this value becomes the
                 * shared-store primary, and every other node becomes a backup.
                 */
                @Value("${artemis.primary.node:#{null}}")
                private Optional<String> primaryNodeName;
                
                @Value("${artemis.cluster.enabled:false}")
                private boolean clusterEnabled;
                
                private final Environment env;
                
                public ArtemisConfig(Environment env) {
                    this.env = env;
                }
                
                /**
                 * Configure and start the embedded ActiveMQ Artemis broker.
                 */
                @Bean
                public EmbeddedActiveMQ embeddedActiveMQ() throws Exception {
                    
                    // Configure the broker
                    org.apache.activemq.artemis.core.config.Configuration configuration = new ConfigurationImpl()
                        .setJournalDirectory(journalDirectory) // Journal directory
                        .setBindingsDirectory(bindingsDirectory) // Bindings directory
                        .setPagingDirectory(pagingDirectory)     // Paging directory
                        .setLargeMessagesDirectory(largeMessagesDirectory) // Large messages directory
                        .setPersistenceEnabled(true)
                        .setSecurityEnabled(false)
                        .addAcceptorConfiguration("tcp", "tcp://" + brokerIp + ":" + brokerPort);
                    
                    // This name becomes the broker key in the JMX object names that
                    // QueueStatusController queries, so both read the same artemis.node.name
                    // property.
                    configuration.setName(nodeName);
                    // NIO uses standard Java file I/O for the journal rather than the native
                    // asynchronous I/O option.
                    configuration.setJournalType(JournalType.NIO); // Set Journal
                    
                    // Only presence is checked here; addCluster later rejects a list with fewer
                    // than two entries and any node lacking ip or port properties.
                    if (clusterEnabled) {
                        clusterNodes.orElseThrow(() -> new IllegalArgumentException(
                            "Cluster is enabled and Cluster nodes are not set. Please set the cluster nodes(artemis.cluster.nodes) in the configuration."));
                        
                        primaryNodeName.orElseThrow(() -> new IllegalArgumentException(
                            "Cluster is enabled,Primary node name is not set. Please set the primary node name(artemis.primary.node) in the configuration."));
                        
                        addCluster(configuration);
                    }
                    
                    // Configure address settings for redelivery and paging
                    AddressSettings addressSettings = new AddressSettings()
                        .setRedeliveryDelay(redeliveryDelay)
                        .setRedistributionDelay(redistributionDelay)
                        .setMaxDeliveryAttempts(maxDeliveryAttempts)
                        .setAddressFullMessagePolicy(AddressFullMessagePolicy.PAGE)
                        .setQueuePrefetch(queuePrefetch);

                    // The "#" wildcard matches every address, so these redelivery, paging and
                    // prefetch values apply to all queues on this broker.
                    configuration.addAddressesSetting("#", addressSettings);
                    
                    // Start the broker
                    EmbeddedActiveMQ embeddedActiveMQ = new EmbeddedActiveMQ();
                    embeddedActiveMQ.setConfiguration(configuration);
                    // The broker starts while the bean is being created, so any start failure
                    // propagates as an exception and aborts context creation.
                    embeddedActiveMQ.start();
                    log.info("Embedded ActiveMQ Artemis broker started successfully.");
                    
                    return embeddedActiveMQ;
                }

                /**
                 * Sets the HA policy first and then registers one connector per listed node. The
                 * cluster connection references those connectors by name, so they must be added to
                 * the same configuration before it.
                 */
                private void addCluster(org.apache.activemq.artemis.core.config.Configuration configuration) throws Exception {
                    // Configure Master/Slave policy
                    if (primaryNodeName.get().equals(nodeName)) {
                        // Assuming this node is the master
                        SharedStorePrimaryPolicyConfiguration primaryPolicy = new SharedStorePrimaryPolicyConfiguration();
                        // A shared-store primary owns the journal directories configured above
                        // while it is running.
                        configuration.setHAPolicyConfiguration(primaryPolicy);
                    } else {
                        // Assuming this node is a slave
                        SharedStoreBackupPolicyConfiguration backupPolicy = new SharedStoreBackupPolicyConfiguration()
                            .setFailoverOnServerShutdown(true)
                            .setAllowFailBack(true);
                        // The backup takes over when the primary shuts down, and hands control
                        // back when the primary returns because failback is allowed.
                        configuration.setHAPolicyConfiguration(backupPolicy);
                    }

                    // Configure static cluster connectors and bridging
                    String[] nodes = clusterNodes.get().split(",");
                    // For example, "node1" alone splits into one element and is rejected, while
                    // "node1,node2" passes.
                    if (nodes.length < 2) {
                        throw new IllegalArgumentException(
                            "Cluster is enabled least 2 nodes are required. Please set the cluster nodes(artemis.cluster.nodes) in the configuration.");
                    }
                    List<String> connectorNames = new ArrayList<>();
                    for (String node : nodes) {
                        String nodeIpKey = "artemis.node." + node + ".ip";
                        String nodeIp = env.getProperty(nodeIpKey);
                        String nodePortKey = "artemis.node." + node + ".port";
                        String nodePortStr = env.getProperty(nodePortKey);

                        if (nodeIp == null || nodePortStr == null) {
                            throw new IllegalArgumentException(
                                "Cluster is enabled and Cluster nodes are set. Please set the IP and Port for each node in the configuration. Missing '"
                                    + nodeIpKey + "' and '" + nodePortKey + "'");
                        }

                        // A non-numeric port throws NumberFormatException here, which aborts
                        // broker creation.
                        int nodePort = Integer.parseInt(nodePortStr);
                        String connectorName = node + "-connector";
                        String connectorUrl = "tcp://" + nodeIp + ":" + nodePort;

                        connectorNames.add(connectorName);
                        // This node's own entry is registered too, and it ends up in the static
                        // connector list alongside the others.
                        configuration.addConnectorConfiguration(connectorName, connectorUrl);
                    }

                    ClusterConnectionConfiguration clusterConnectionConfig = new ClusterConnectionConfiguration()
                        .setName(clusterName)
                        .setAddress("") // Empty: every address takes part in clustering
                        .setConnectorName(nodeName + "-connector") // This node's own connector
                        .setStaticConnectors(connectorNames); // Static connector names

                    // Registered after all connectors, so every name in the static list and this
                    // node's own connector name already resolve.
                    configuration.addClusterConfiguration(clusterConnectionConfig);
                }

}
