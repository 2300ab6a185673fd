package com.brarilio.license;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Impostazioni {@code license.*} del controllo licenza. */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "license")
public class LicenseProperties {

    /** Off by default: the licence check runs only with {@code license.enabled=true}. */
    private boolean enabled = false;

    /** Base URL of the licence server; actions are posted to {@code {serverUrl}/{action}}. */
    private String serverUrl;

    /** The vendor's Ed25519 public key, Base64 X.509, that verifies the licence tokens. */
    private String publicKey;

    /** How often the licence is validated online again. */
    private Duration checkInterval = Duration.ofHours(24);

    /** How far the clock may go back before it counts as a clock error. */
    private Duration clockTolerance = Duration.ofMinutes(5);
}
