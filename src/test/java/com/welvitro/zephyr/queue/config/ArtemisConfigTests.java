/*
 * Starts ArtemisConfig alone in a bare Spring context with cluster settings on fixed ports and
 * data under target, then checks the broker it builds. The base runner holds the shared settings,
 * and each test adds the node list and primary node it needs. One test checks a single node
 * deploys its cluster connection; another runs two nodes at once and waits for one to see the
 * other's queue. Brokers are stopped in finally blocks so a failed assertion still frees the fixed
 * ports for the next test. The last test feeds incomplete settings and expects startup to fail
 * with IllegalArgumentException.
 */
package com.welvitro.zephyr.queue.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.cluster.RemoteQueueBinding;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class ArtemisConfigTests {

    /**
     * ApplicationContextRunner is immutable: each withPropertyValues returns a new runner, so what
     * one test adds never leaks into another.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(ArtemisConfig.class)
            .withPropertyValues(
                    "artemis.cluster.enabled=true",
                    "artemis.cluster.name=test-cluster",
                    "artemis.node.name=node1",
                    "artemis.tcp.port=61717",
                    "artemis.journal.directory=target/cluster-data/journal",
                    "artemis.bindings.directory=target/cluster-data/bindings",
                    "artemis.paging.directory=target/cluster-data/paging",
                    "artemis.large-messages.directory=target/cluster-data/large-messages");

    @Test
    void primaryNodeDeploysItsClusterConnection() {
        // Two nodes are listed, each with an address, and node1 is named primary, matching
        // artemis.node.name from the base runner.
        runner.withPropertyValues(
                        "artemis.cluster.nodes=node1,node2",
                        "artemis.primary.node=node1",
                        "artemis.node.node1.ip=localhost", "artemis.node.node1.port=61717",
                        "artemis.node.node2.ip=localhost", "artemis.node.node2.port=61718")
                .run(context -> {
                    EmbeddedActiveMQ broker = context.getBean(EmbeddedActiveMQ.class);
                    try {
                        ActiveMQServer server = broker.getActiveMQServer();
                        assertThat(server.isActive()).isTrue();
                        // The connection is looked up by the name set in artemis.cluster.name.
                        assertThat(server.getClusterManager().getClusterConnection("test-cluster")).isNotNull();
                    } finally {
                        broker.stop();
                    }
                });
    }

    @Test
    void activeNodesLearnEachOthersApplicationQueue() {
        // Both nodes get the same node list and addresses so they agree on the cluster layout.
        String[] nodes = {"artemis.cluster.nodes=node1,node2",
                "artemis.node.node1.ip=localhost", "artemis.node.node1.port=61717",
                "artemis.node.node2.ip=localhost", "artemis.node.node2.port=61718"};
        // The second run sits inside the first's callback so both contexts are alive together; the
        // second overrides node name, port and all four directories, because later values win and
        // two brokers must not share a port or journal.
        runner.withPropertyValues(nodes).withPropertyValues("artemis.primary.node=node1").run(first -> runner
                .withPropertyValues(nodes).withPropertyValues("artemis.primary.node=node2", "artemis.node.name=node2",
                        "artemis.tcp.port=61718",
                        "artemis.journal.directory=target/cluster-data2/journal",
                        "artemis.bindings.directory=target/cluster-data2/bindings",
                        "artemis.paging.directory=target/cluster-data2/paging",
                        "artemis.large-messages.directory=target/cluster-data2/large-messages")
                .run(second -> {
                    ActiveMQServer node1 = first.getBean(EmbeddedActiveMQ.class).getActiveMQServer();
                    ActiveMQServer node2 = second.getBean(EmbeddedActiveMQ.class).getActiveMQServer();
                    try {
                        // The queue is created only on node2, so any binding node1 finds for it
                        // must have arrived through the cluster.
                        node2.createQueue(QueueConfiguration.of("myTestQueue").setRoutingType(RoutingType.ANYCAST), true);
                        // Awaitility keeps polling until node1 holds a RemoteQueueBinding for the
                        // name, failing after its default timeout.
                        await().until(() -> node1.getPostOffice().getDirectBindings(SimpleString.of("myTestQueue"))
                                .stream().anyMatch(RemoteQueueBinding.class::isInstance));
                    } finally {
                        node2.stop();
                        node1.stop();
                    }
                }));
    }

    @Test
    void clusterSettingsThatAreMissingAreRefused() {
        // Each case leaves out one required setting; messages are matched as fragments, so "least
        // 2 nodes" matches the fuller text.
        assertRefused("Cluster nodes are not set",
                "artemis.primary.node=node1");
        assertRefused("Primary node name is not set",
                "artemis.cluster.nodes=node1,node2");
        assertRefused("least 2 nodes are required",
                "artemis.cluster.nodes=node1", "artemis.primary.node=node1");
        // node2 has an ip but no port, and the expected message names both of its keys.
        assertRefused("Missing 'artemis.node.node2.ip' and 'artemis.node.node2.port'",
                "artemis.cluster.nodes=node1,node2", "artemis.primary.node=node1",
                "artemis.node.node1.ip=localhost", "artemis.node.node1.port=61717",
                "artemis.node.node2.ip=localhost");
    }

    private void assertRefused(String message, String... properties) {
        // The context fails to start, and rootCause unwraps the surrounding bean creation
        // exceptions down to the IllegalArgumentException.
        runner.withPropertyValues(properties).run(context -> assertThat(context).getFailure()
                .rootCause().isInstanceOf(IllegalArgumentException.class).hasMessageContaining(message));
    }
}
