package com.brarilio.config;

import com.brarilio.security.crypto.CryptoService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Base64;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One-time migration: encrypt all customers with plaintext PII.
 *
 * Triggered when {@code MIGRATE_CUSTOMERS_ENCRYPT} is set to true.
 * Safe to re-run: skips rows already in encrypted format ({@link #isLikelyEncrypted}).
 * Remove from env after a successful run.
 */
@Configuration
@RequiredArgsConstructor
public class CustomerEncryptionMigration {

    private static final Logger log = LoggerFactory.getLogger(CustomerEncryptionMigration.class);

    private final CryptoService cryptoService;
    private final TransactionTemplate transactionTemplate;

    @Value("${MIGRATE_CUSTOMERS_ENCRYPT:false}")
    private boolean migrateEnabled;

    @PersistenceContext
    private EntityManager em;

    @Bean
    public CommandLineRunner runMigration() {
        return args -> {
            // The flag defaults to false, so a normal startup returns here without touching any
            // rows.
            if (!migrateEnabled) return;
            log.warn("=== CUSTOMER ENCRYPTION MIGRATION STARTED ===");
            // A call on this object skips the @Transactional proxy, so the transaction is opened
            // here.
            transactionTemplate.executeWithoutResult(status -> migrate());
            log.warn("=== CUSTOMER ENCRYPTION MIGRATION COMPLETED — remove MIGRATE_CUSTOMERS_ENCRYPT from env ===");
        };
    }

    @Transactional
    public void migrate() {
        // Native queries read and write the stored column values as they are, so each field can be
        // checked for ciphertext before it is encrypted.
        List<Object[]> rows = em.createNativeQuery(
                "SELECT id, name, phone_number, address, intercom FROM customers"
        ).getResultList();

        int skipped = 0;
        int migrated = 0;

        for (Object[] row : rows) {
            Long id      = ((Number) row[0]).longValue();
            String name  = (String) row[1];
            String phone = (String) row[2];
            String addr  = (String) row[3];
            String intercom = (String) row[4];

            // Encrypt fields that are plaintext
            String encName      = migrateField(name);
            String encPhone     = migrateField(phone);
            String encAddr      = migrateField(addr);
            String encIntercom  = migrateField(intercom);

            // Phone hash: always compute from the plaintext phone
            String phoneHash = phone != null && !isLikelyEncrypted(phone)
                    ? cryptoService.hmac(phone)
                    : phone != null
                        ? cryptoService.hmac(cryptoService.decrypt(phone))
                        : null;

            // Row counts as already migrated if the name is already encrypted
            boolean alreadyDone = isLikelyEncrypted(name);
            // Only the name decides between skipping and updating, so a row with an encrypted name
            // is skipped even if other fields are still plaintext. phoneHash is built before this
            // check so skipped rows can backfill it too. COALESCE keeps an existing hash and fills
            // only a null one.
            if (alreadyDone) {
                skipped++;
                // Still backfill phone_number_hash if missing
                em.createNativeQuery(
                    "UPDATE customers SET phone_number_hash = COALESCE(phone_number_hash, :h) WHERE id = :id"
                ).setParameter("h", phoneHash).setParameter("id", id).executeUpdate();
                continue;
            }

            // Writes all four fields and the hash in one statement. migrateField passed ciphertext
            // through unchanged, and null fields stay null.
            em.createNativeQuery(
                "UPDATE customers SET " +
                "name = :n, phone_number = :p, address = :a, intercom = :i, " +
                "phone_number_hash = :h " +
                "WHERE id = :id"
            ).setParameter("n", encName)
             .setParameter("p", encPhone)
             .setParameter("a", encAddr)
             .setParameter("i", encIntercom)
             .setParameter("h", phoneHash)
             .setParameter("id", id)
             .executeUpdate();
            migrated++;
        }

        // migrated + skipped always equals the number of rows read.
        log.info("Migration: {} migrated, {} already encrypted (skipped)", migrated, skipped);
    }

    private String migrateField(String value) {
        if (value == null) return null;
        if (isLikelyEncrypted(value)) return value; // skip already-encrypted
        return cryptoService.encrypt(value);
    }

    /** Returns true if the value Base64-decodes to at least 29 bytes. */
    private boolean isLikelyEncrypted(String value) {
        if (value == null) return false;
        try {
            byte[] decoded = Base64.getDecoder().decode(value);
            // Input that is not valid Base64 throws and counts as plaintext. Valid Base64 that
            // decodes to fewer than 29 bytes also counts as plaintext.
            return decoded.length >= 29;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
