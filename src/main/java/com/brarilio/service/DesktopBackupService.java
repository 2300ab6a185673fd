package com.brarilio.service;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Backup automatico della versione desktop: database SQLite + secrets.json in
 * un unico zip dentro la cartella di backup. Il DB viene estratto a caldo con
 * VACUUM INTO, quindi l'app non va fermata.
 *
 * Backup schedulato ogni ora e all'uscita; un file per giorno (sovrascritto
 * a ogni backup dello stesso giorno), tenuti solo gli ultimi keep-days file.
 */
@Slf4j
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopBackupService {

    /**
     * Names are PREFIX, ISO date, SUFFIX. deleteOldBackups globs on the same pair, so changing
     * either leaves old files unpruned.
     */
    private static final String PREFIX = "brarilio-";
    private static final String SUFFIX = ".zip";

    private final JdbcTemplate jdbcTemplate;

    @Value("${BRARILIO_DATA_DIR}")
    private String dataDir;

    @Value("${desktop.backup.dir:${BRARILIO_DATA_DIR}/backups}")
    private String backupDir;

    /**
     * This counts backup files, not days. The two match only because there is one file per day.
     */
    @Value("${desktop.backup.keep-days:30}")
    private int keepDays;

    /**
     * First run one minute after start, then one hour after each run finishes.
     */
    @Scheduled(initialDelayString = "PT1M", fixedDelayString = "PT1H")
    public void scheduledBackup() {
        backupQuietly();
    }

    // Un backup a ogni chiusura dell'applicazione
    @EventListener(ContextClosedEvent.class)
    public void backupOnShutdown() {
        backupQuietly();
    }

    /**
     * Errors are logged and swallowed, so a failed run neither stops later scheduled runs nor
     * breaks shutdown.
     */
    private void backupQuietly() {
        try {
            Path file = backup();
            log.info("Backup saved to {}", file);
        } catch (Exception e) {
            log.error("Backup failed", e);
        }
    }

    /** Crea il backup e tiene solo gli ultimi keep-days file. Thread-safe. */
    public synchronized Path backup() throws IOException {
        Path dir = Path.of(backupDir);
        Files.createDirectories(dir);

        // One file per calendar day. A later backup on the same day replaces the earlier one.
        Path target = dir.resolve(PREFIX + LocalDate.now() + SUFFIX);
        // The temp zip sits in the backup directory so the final move stays on one filesystem. Its
        // fixed daily name is why backup() is synchronized.
        Path tmpZip = dir.resolve(target.getFileName() + ".tmp");
        Path dbCopy = Files.createTempFile("brarilio-backup", ".db");
        try {
            Files.delete(dbCopy); // VACUUM INTO pretende una destinazione che non esista
            // Quoting del literal SQL (' -> ''); gli slash evitano problemi con i backslash.
            String sqlPath = dbCopy.toAbsolutePath().toString()
                    .replace('\\', '/').replace("'", "''");
            // VACUUM INTO = copia coerente del DB a caldo.
            jdbcTemplate.execute("VACUUM INTO '" + sqlPath + "'");

            // The zip is closed when this block ends, before the move, so the renamed file is
            // complete.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmpZip))) {
                addEntry(zip, "db/brarilio.db", dbCopy);
                Path secrets = Path.of(dataDir, "secrets.json");
                // secrets.json is optional; without it the zip holds only the database.
                if (Files.exists(secrets)) {
                    addEntry(zip, "secrets.json", secrets);
                }
            }
            // Rinominato solo a backup completo: un .zip sotto il nome finale
            // e' sempre completo, anche se il processo muore a meta'.
            Files.move(tmpZip, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Runs on failure too. After a successful move tmpZip no longer exists, so deleting it
            // does nothing.
            Files.deleteIfExists(dbCopy);
            Files.deleteIfExists(tmpZip);
        }

        // Pruning runs only after a successful backup; an exception above skips it.
        deleteOldBackups(dir);
        return target;
    }

    private static void addEntry(ZipOutputStream zip, String name, Path source) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(source, zip);
        zip.closeEntry();
    }

    private void deleteOldBackups(Path dir) throws IOException {
        List<Path> backups = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, PREFIX + "*" + SUFFIX)) {
            stream.forEach(backups::add);
        }
        // Date nel nome -> ordine lessicografico = cronologico; tieni gli ultimi keepDays.
        backups.sort(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
        // Keeps the first keepDays names, newest first. With 32 files and keepDays 30, the two
        // oldest are deleted. With keepDays 0, every file is deleted, including the one just
        // written.
        for (Path old : backups.subList(Math.min(keepDays, backups.size()), backups.size())) {
            Files.deleteIfExists(old);
            log.info("Deleted old backup {}", old);
        }
    }
}
