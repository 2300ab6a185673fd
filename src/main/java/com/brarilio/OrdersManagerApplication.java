/*
 * Starts the Spring Boot application with scheduled tasks enabled and registers one Clock bean for
 * injection.
 */
package com.brarilio;

import java.time.Clock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class OrdersManagerApplication {
    public static void main(String[] args) {
        SpringApplication.run(OrdersManagerApplication.class, args);
    }

    /** System clock, read by LicenseService. */
    @Bean
    public Clock clock() {
        // Uses the host's default time zone, so times read through this clock follow the machine's
        // zone setting.
        return Clock.systemDefaultZone();
    }
}
