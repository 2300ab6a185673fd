/*
 * Starts a local HttpServer that answers every request with 404 and a NOT_FOUND JSON body, enables
 * the licence check and points license.server-url at that server. The tests then drive
 * LicenseService through activation, deactivation and refresh. REQUESTS counts each request the
 * server receives, so a test can show that a call made none. All tests share one context and one
 * licence state row, which the refused activation leaves without a key. A further test builds a
 * LicenseService by hand with default properties to cover the disabled case.
 */
package com.brarilio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarilio.BackendTest;
import com.brarilio.repository.LicenseStateRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The licence check against a licence server that refuses every request, and one that is down. */
class LicenseServiceTest extends BackendTest {

    /**
     * Static because the server handler, created in a static method, and the test instances both
     * use it.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static HttpServer server;

    @DynamicPropertySource
    static void license(DynamicPropertyRegistry registry) throws IOException, NoSuchAlgorithmException {
        // Port 0 on loopback lets the system pick a free port; the chosen port is read back for
        // license.server-url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            REQUESTS.incrementAndGet();
            byte[] body = "{\"status\":\"NOT_FOUND\",\"message\":\"Licenza inesistente\"}"
                    .getBytes(StandardCharsets.UTF_8);
            // LicenseServerClient turns this into a Response with ok false and status NOT_FOUND,
            // which reaches the caller as the LicenseException code and message.
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Started inside the property source, before the context, so the server is already
        // answering when the backend starts.
        server.start();
        // Only so that license.public-key is a valid key: nothing is signed with it.
        String publicKey = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded());
        // The check must be enabled here, since LicenseProperties.enabled defaults to false.
        registry.add("license.enabled", () -> "true");
        registry.add("license.server-url", () -> "http://127.0.0.1:" + server.getAddress().getPort());
        registry.add("license.public-key", () -> publicKey);
    }

    @Autowired
    private LicenseService service;
    @Autowired
    private LicenseProperties properties;
    @Autowired
    private LicenseStateRepository repository;
    @Autowired
    private LicenseServerClient client;

    @Test
    void refusedActivationLeavesLicenceNotActivated() {
        LicenseInfo info = service.getInfo();
        assertEquals(LicenseStatus.NOT_ACTIVATED, info.status());
        assertFalse(info.usable());

        // A key of only whitespace is refused with BAD_REQUEST.
        assertEquals("BAD_REQUEST", assertThrows(LicenseException.class, () -> service.activate(" ")).getCode());

        LicenseException refused = assertThrows(LicenseException.class, () -> service.activate("abcd-1234-efgh"));
        assertEquals("NOT_FOUND", refused.getCode());
        // The server's message reaches the caller unchanged as the exception message.
        assertEquals("Licenza inesistente", refused.getMessage());
        assertEquals(LicenseStatus.NOT_ACTIVATED, service.getInfo().status());
        // The state row exists after the refusal, but no licence key was stored in it.
        assertNull(repository.findById(1L).orElseThrow().getLicenseKey());
    }

    @Test
    void unreachableServerIsOffline() throws IOException {
        String serverUrl = properties.getServerUrl();
        int closedPort;
        // Binding and then closing a socket leaves a port with nothing listening, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        properties.setServerUrl("http://127.0.0.1:" + closedPort);
        try {
            // The client's IOException for the refused connection surfaces as code OFFLINE.
            assertEquals("OFFLINE", assertThrows(LicenseException.class, () -> service.activate("ABCD-1234")).getCode());
        } finally {
            // Restored because the LicenseProperties bean is shared with the other tests in this
            // context.
            properties.setServerUrl(serverUrl);
        }
    }

    @Test
    void withoutKeyDeactivateAndRefreshCallNobody() {
        int before = REQUESTS.get();
        assertEquals(LicenseStatus.NOT_ACTIVATED, service.deactivate().status());
        assertEquals(LicenseStatus.NOT_ACTIVATED, service.refresh().status());
        // An unchanged count shows that neither call sent anything while no key is stored.
        assertEquals(before, REQUESTS.get());
    }

    @Test
    void disabledLicenceIsUsable() {
        // A new LicenseProperties has enabled false, so this instance reports DISABLED and usable,
        // whatever the shared context is configured with.
        LicenseService disabled = new LicenseService(new LicenseProperties(), repository, client, Clock.systemUTC(), "test");
        assertEquals(LicenseStatus.DISABLED, disabled.getInfo().status());
        assertTrue(disabled.isUsable());
    }
}
