package com.brarilio;

import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that start the backend: each context gets a new data folder. The keys are
 * made once for the whole run, since the JPA converter reaches CryptoService statically.
 */
@SpringBootTest
public abstract class BackendTest {

    protected static final String ENCRYPTION_KEY = randomKey();
    protected static final String HMAC_KEY = randomKey();

    @DynamicPropertySource
    static void backendSettings(DynamicPropertyRegistry registry) throws IOException {
        String dataDir = Files.createTempDirectory("brarilio-test").toString();
        registry.add("BRARILIO_DATA_DIR", () -> dataDir);
        registry.add("BRARILIO_ENCRYPTION_KEY", () -> ENCRYPTION_KEY);
        registry.add("BRARILIO_HMAC_KEY", () -> HMAC_KEY);
    }

    private static String randomKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
