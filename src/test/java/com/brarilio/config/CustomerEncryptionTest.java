/*
 * Checks, at the database level, that Customer's personal columns hold ciphertext while repository
 * reads give back plaintext, and that phone lookups work through the HMAC. Raw rows are read and
 * written with JdbcTemplate, which bypasses the JPA converter. The migration test inserts one
 * plaintext row and one already encrypted row, calls the context's CommandLineRunner directly and
 * then checks both rows.
 */
package com.brarilio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarilio.BackendTest;
import com.brarilio.model.Customer;
import com.brarilio.repository.CustomerRepository;
import com.brarilio.security.crypto.CryptoService;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * The context for these tests starts with MIGRATE_CUSTOMERS_ENCRYPT=true.
 */
@TestPropertySource(properties = "MIGRATE_CUSTOMERS_ENCRYPT=true")
class CustomerEncryptionTest extends BackendTest {

    @Autowired
    private CustomerRepository customers;
    @Autowired
    private CryptoService crypto;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private CommandLineRunner runMigration;

    @Test
    void customerIsStoredEncryptedAndFoundByPhoneHash() {
        Customer saved = customers.save(Customer.builder().name("Mario Rossi").phoneNumber("3331234567")
                .address("Via Roma 1").intercom("Rossi").zone("Centro")
                .phoneNumberHash(crypto.hmac("3331234567")).build());

        Map<String, Object> raw = jdbc.queryForMap("SELECT * FROM customers WHERE id = ?", saved.getId());
        for (String column : new String[]{"name", "phone_number", "address", "intercom"}) {
            // The minimum is 29 = 12 IV bytes + 16 tag bytes + at least one byte of text, so each
            // non-empty encrypted value must decode to at least 29 bytes.
            assertTrue(Base64.getDecoder().decode((String) raw.get(column)).length >= 29, column);
        }
        // zone has no converter, so it is stored as plain text.
        assertEquals("Centro", raw.get("zone"));

        // The hash is computed with the same HMAC key as the saved one, so the lookup matches
        // without decrypting any rows.
        Customer found = customers.findByPhoneNumberHash(crypto.hmac("3331234567")).orElseThrow();
        assertEquals("Mario Rossi", found.getName());
        assertEquals("Via Roma 1", found.getAddress());
    }

    @Test
    void migrationEncryptsPlaintextRowsAndBackfillsHashOfEncryptedOnes() throws Exception {
        // Written as plain text with no hash, bypassing the converter.
        jdbc.update("INSERT INTO customers (id, name, phone_number, address, intercom) VALUES (100, ?, ?, ?, NULL)",
                "Anna Bianchi", "3339876543", "Via Po 2");
        String encryptedName = crypto.encrypt("Luca Verdi");
        // The second row is already encrypted but also has no hash.
        jdbc.update("INSERT INTO customers (id, name, phone_number) VALUES (101, ?, ?)",
                encryptedName, crypto.encrypt("3330000000"));

        // Calling the runner directly makes the migration run on these rows after they were
        // inserted.
        runMigration.run();

        Map<String, Object> plain = jdbc.queryForMap("SELECT * FROM customers WHERE id = 100");
        assertNotEquals("Anna Bianchi", plain.get("name"));
        assertEquals("Anna Bianchi", crypto.decrypt((String) plain.get("name")));
        assertEquals("Via Po 2", crypto.decrypt((String) plain.get("address")));
        assertEquals(crypto.hmac("3339876543"), plain.get("phone_number_hash"));
        // After migration, the plaintext row can be read back through the repository and found by
        // its phone hash.
        assertEquals("Anna Bianchi", customers.findByPhoneNumberHash(crypto.hmac("3339876543")).orElseThrow().getName());

        Map<String, Object> encrypted = jdbc.queryForMap("SELECT * FROM customers WHERE id = 101");
        // The already encrypted value keeps the exact same string. Encrypting it again would draw
        // a new IV and give a different string, so only the hash is added.
        assertEquals(encryptedName, encrypted.get("name"));
        assertEquals(crypto.hmac("3330000000"), encrypted.get("phone_number_hash"));
    }
}
