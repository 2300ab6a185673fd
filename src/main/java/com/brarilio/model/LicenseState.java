package com.brarilio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Licence state of this installation: a single row, id 1.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "license_state")
public class LicenseState {

    @Id
    private Long id = 1L;

    @Column
    private String installationId;

    @Column
    private String licenseKey;

    /** Signed token returned by the licence server. */
    @Column(length = 4096)
    private String token;

    @Column
    private String lastErrorCode;

    @Column
    private String lastErrorMessage;

    @Column
    private Instant lastOnlineCheckAt;

    /** Latest time seen by the app, used to detect a clock set backwards. */
    @Column
    private Instant lastSeenAt;
}
