/*
 * Runs the whole service end to end, posting and getting over HTTP through TestRestTemplate while
 * reaching into the embedded broker only to empty the test queue. Before every test the queue's
 * stored messages are deleted, so the counts each test checks start from zero whatever ran before.
 * The send, listener and statistics helpers wrap the request paths, and tests combine them with
 * captured console output to see when the listener consumes. waitFor covers the cases where
 * consuming happens in the background.
 */
package com.welvitro.zephyr.queue;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * Runs the whole service: broker and web server on ports of their own, settings read from
 * src/test/resources/artemis.properties through zeArtemisConfigPath.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"zeArtemisConfigPath=src/test/resources", "spring.jmx.enabled=true"})
@ExtendWith(OutputCaptureExtension.class)
class ZephyrQueueApplicationTests {

    private static final String QUEUE = "myTestQueue";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private EmbeddedActiveMQ broker;

    @BeforeEach
    void emptyQueue() throws Exception {
        // locateQueue can give null when no queue of that name exists on the broker, so only an
        // existing queue is emptied.
        Queue queue = broker.getActiveMQServer().locateQueue(QUEUE);
        if (queue != null) {
            queue.deleteAllReferences();
        }
    }

    @Test
    void sendPutsTheMessageOnTheQueue() {
        assertThat(send("first")).isEqualTo("Message sent!");
        assertThat(statistics()).contains("MessageCount=1");
    }

    @Test
    void listenerTakesMessagesOnlyWhileStarted(CapturedOutput output) throws Exception {
        send("one");
        send("two");
        assertThat(listener("Start")).isEqualTo("Listener started");
        // Consuming runs in the background after the start reply, so the count is polled until it
        // reaches zero instead of being asserted at once.
        waitFor(() -> statistics().contains("MessageCount=0"));
        assertThat(output).contains("Received message: one", "Received message: two");
        assertThat(statistics()).contains("ConsumerCount=1");

        assertThat(listener("Stop")).isEqualTo("Listener stopped");
        send("three");
        // A fixed pause gives a still-running listener time to take "three"; the count staying at
        // 1 and no log line show it really stopped.
        Thread.sleep(1000);
        assertThat(statistics()).contains("MessageCount=1");
        assertThat(output).doesNotContain("Received message: three");

        // Here the action is sent in lower case, "start", and must be refused with 400, while
        // "Start" above was accepted.
        assertThat(rest.postForEntity("/listener?action=start", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void statusAnswersTheMessageCount() {
        send("one");
        send("two");
        // The status body is the bare message count as text, so two sends read "2"; an unknown
        // queue name gives 500.
        assertThat(rest.getForObject("/api/queue/" + QUEUE + "/status", String.class)).isEqualTo("2");
        assertThat(rest.getForEntity("/api/queue/noSuchQueue/status", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void statisticsNameTheQueueAndItsCounts() {
        send("one");
        // Braces are escaped for the regex and PersistentSize is matched with \d+ because its byte
        // size is not fixed; ConsumerCount=0 because this test never starts the listener.
        assertThat(statistics()).matches("\\{Name=" + QUEUE
                + ", ConsumerCount=0, MessageCount=1, PersistentSize=\\d+, Durable=true, Enabled=true, Paused=false}");
        assertThat(rest.getForEntity("/api/queue/statistics/noSuchQueue", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    private String send(String message) {
        // Posts with no body and gives back the response body as text.
        return rest.postForObject("/send?message=" + message, null, String.class);
    }

    private String listener(String action) {
        return rest.postForObject("/listener?action=" + action, null, String.class);
    }

    private String statistics() {
        return rest.getForObject("/api/queue/statistics/" + QUEUE, String.class);
    }

    // Polls every 100 ms for up to 10 s; the final assert checks the condition again, so a timeout
    // fails the test instead of returning quietly, e.g. a condition true after 350 ms returns
    // after about four sleeps.
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(10));
        while (!condition.get() && Instant.now().isBefore(deadline)) {
            Thread.sleep(100);
        }
        assertThat(condition.get()).isTrue();
    }
}
