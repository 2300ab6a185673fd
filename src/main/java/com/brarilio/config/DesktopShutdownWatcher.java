/*
 * Once the application is ready, a background thread reads standard input to end of stream, then
 * closes the Spring context and exits the JVM, so the parent process stops the backend by closing
 * the pipe.
 */
package com.brarilio.config;

import java.io.IOException;
import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Shuts the backend down as soon as the desktop shell closes our stdin.
 *
 * Disabled by default — enable with {@code desktop.exit-on-stdin-eof=true}.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "desktop.exit-on-stdin-eof", havingValue = "true")
public class DesktopShutdownWatcher {

    private static final Logger log = LoggerFactory.getLogger(DesktopShutdownWatcher.class);

    private final ApplicationContext context;

    @EventListener(ApplicationReadyEvent.class)
    public void watchParentProcess() {
        Thread watcher = new Thread(() -> {
            try (InputStream in = System.in) {
                // Only end of stream ends the loop; any bytes the parent writes are discarded.
                while (in.read() != -1) {
                    // drain whatever the parent wrote, if anything
                }
            } catch (IOException e) {
                // A read error is treated like end of stream and still leads to shutdown.
                log.debug("stdin closed with error: {}", e.getMessage());
            }
            log.info("Desktop shell closed, shutting down backend");
            // Closes the context first, then exits with the code it returns, 0 here.
            System.exit(SpringApplication.exit(context, () -> 0));
        }, "desktop-shutdown-watcher");
        // A daemon thread does not by itself keep the JVM alive during a normal shutdown.
        watcher.setDaemon(true);
        watcher.start();
    }
}
