/*
 * Starts the Spring Boot application, first loading artemis.properties from the directory named by
 * the zeArtemisConfigPath placeholder. When that file is missing, it is skipped and startup
 * continues.
 */
package com.welvitro.zephyr.queue;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication
@PropertySource(
        value = "file:${zeArtemisConfigPath}/artemis.properties",
        ignoreResourceNotFound = true
)
public class ZephyrQueueApplication {
    public static void main(String[] args) {
        SpringApplication.run(ZephyrQueueApplication.class, args);
    }
}
