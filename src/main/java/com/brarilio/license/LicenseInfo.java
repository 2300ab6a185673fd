package com.brarilio.license;

import java.time.Instant;
import java.time.LocalDate;

/** Stato della licenza come lo vede l'utente. */
public record LicenseInfo(
        LicenseStatus status,
        boolean usable,
        String message,
        String licenseKey,
        String holder,
        String email,
        LocalDate expiresAt,
        Instant graceUntil,
        Instant lastOnlineCheckAt,
        String machineId,
        String machineName) {
}
