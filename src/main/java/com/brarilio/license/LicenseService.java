/*
 * Manages a machine-bound licence: activation, online revalidation and deactivation go through the
 * licence server, while status checks run offline against a stored signed token. activate, refresh
 * and deactivate send requestBody to client.post and check any returned token with verify. They
 * then persist the outcome through storeToken, markOffline or save, which write the LicenseState
 * row and cache the verified claims. getInfo never touches the network: it derives a LicenseStatus
 * from the cached state and claims. state() loads both lazily, scheduledCheck runs every hour, and
 * the mutating methods synchronize on this instance.
 */
package com.brarilio.license;

import com.brarilio.model.LicenseState;
import com.brarilio.repository.LicenseStateRepository;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Gestisce attivazione, riconvalida online e verifica locale della licenza.
 *
 * <ul>
 *   <li>Il token firmato salvato resta utilizzabile senza server fino alla data di tolleranza
 *       indicata nel token stesso.
 *   <li>Se il server risponde con un rifiuto esplicito (revocata, sospesa, scaduta), il token
 *       salvato viene scartato.
 *   <li>L'ultimo orario visto serve a rilevare un orologio di sistema spostato indietro.
 * </ul>
 */
@Service
public class LicenseService {

    private static final Logger log = LoggerFactory.getLogger(LicenseService.class);

    /**
     * Server statuses that count as an explicit refusal in refresh: the stored token is discarded,
     * so the licence stops working even inside its grace period.
     */
    private static final Set<String> REJECTION_CODES =
            Set.of(
                    "NOT_FOUND",
                    "REVOKED",
                    "SUSPENDED",
                    "EXPIRED",
                    "MACHINE_NOT_ACTIVATED",
                    "TOO_MANY_ACTIVATIONS");
    /**
     * Error-code marker for a network failure; getInfo uses it to tell "server unreachable, keep
     * working" apart from a server refusal.
     */
    private static final String OFFLINE = "OFFLINE";
    /**
     * Day/month/year pattern used only for dates shown in user messages.
     */
    private static final DateTimeFormatter DATE_IT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final LicenseProperties properties;
    private final LicenseStateRepository repository;
    private final LicenseServerClient client;
    private final Clock clock;
    private final String appVersion;
    private final PublicKey publicKey;
    private final String machineName;

    /** Cache in memoria dello stato salvato. */
    private volatile LicenseState state;

    /**
     * Verified payload of the stored token, or null when there is no token or it failed
     * verification; save and state() keep it in step with state.
     */
    private volatile Claims claims;
    /**
     * Kept in memory only, so after a restart the first scheduled check always calls refresh.
     */
    private volatile boolean checkedSinceStartup;
    private volatile Instant lastOnlineAttempt;

    public LicenseService(
            LicenseProperties properties,
            LicenseStateRepository repository,
            LicenseServerClient client,
            Clock clock,
            @Value("${app.version:dev}") String appVersion) {
        this.properties = properties;
        this.repository = repository;
        this.client = client;
        this.clock = clock;
        this.appVersion = appVersion;
        // Resolved once, so machineId stays the same for the life of the process.
        this.machineName = resolveMachineName();
        // When licensing is disabled, publicKey stays null; every public entry point checks
        // isEnabled before it can reach state() or verify.
        if (properties.isEnabled()) {
            if (isBlank(properties.getServerUrl()) || isBlank(properties.getPublicKey())) {
                throw new IllegalStateException(
                        "license.enabled=true richiede license.server-url e license.public-key");
            }
            this.publicKey = parsePublicKey(properties.getPublicKey());
        } else {
            this.publicKey = null;
        }
    }

    /** Indica se il controllo licenza è attivo. */
    public boolean isEnabled() {
        return properties.isEnabled();
    }

    /**
     * Runs the full getInfo evaluation on each call, so clock and grace checks are redone every
     * time.
     */
    public boolean isUsable() {
        return getInfo().usable();
    }

    public LicenseInfo getInfo() {
        if (!properties.isEnabled()) {
            return new LicenseInfo(
                    LicenseStatus.DISABLED,
                    true,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        // state() must run before claims is read, because the first load fills claims as a side
        // effect.
        LicenseState s = state();
        Claims c = claims;
        Instant now = Instant.now(clock);

        String message = null;
        LicenseStatus status;
        if (c == null) {
            // Nessun token utilizzabile: rifiuto del server, token non valido o licenza mai attivata
            boolean rejected = s.getLastErrorCode() != null && !OFFLINE.equals(s.getLastErrorCode());
            if (rejected) {
                status = LicenseStatus.REJECTED;
                message = s.getLastErrorMessage();
            } else if (s.getToken() != null) {
                status = LicenseStatus.INVALID;
                message = "Licenza non valida per questo PC. Inserisci di nuovo il codice.";
            } else {
                status = LicenseStatus.NOT_ACTIVATED;
            }
            return info(status, message, s, null);
        }

        LocalDate expiresAt = expiresAt(c);
        Instant graceUntil = graceUntil(c);
        // Orologio indietro rispetto all'ultimo orario visto o all'emissione del token
        Instant tolerance = now.plus(properties.getClockTolerance());
        // Example with a 10-minute tolerance: lastSeenAt 12:00 and now 11:45 gives 11:55, which is
        // before 12:00, so CLOCK_ERROR. At 11:55 the sum is 12:05 and the check passes. The same
        // test is made against the token's issue time.
        boolean clockBehind =
                (s.getLastSeenAt() != null && tolerance.isBefore(s.getLastSeenAt()))
                        || tolerance.isBefore(c.getIssuedAt().toInstant());

        // The order of checks sets priority: a clock set back hides expiry and grace problems, and
        // OFFLINE is reported only while inside the grace period.
        if (clockBehind) {
            status = LicenseStatus.CLOCK_ERROR;
            message = "La data/ora del PC non è corretta. Correggila e verifica di nuovo la licenza.";
        } else if (expiresAt != null && LocalDate.now(clock).isAfter(expiresAt)) {
            status = LicenseStatus.EXPIRED;
            message =
                    "La licenza è scaduta il "
                            + DATE_IT.format(expiresAt)
                            + ". Contatta l'assistenza per il rinnovo.";
        } else if (now.isAfter(graceUntil)) {
            status = LicenseStatus.GRACE_EXPIRED;
            message =
                    "Non è stato possibile verificare la licenza per troppo tempo. "
                            + "Collega il PC a internet e premi \"Verifica ora\".";
        } else if (OFFLINE.equals(s.getLastErrorCode())) {
            status = LicenseStatus.OFFLINE;
            message =
                    "Server licenze non raggiungibile: l'app funziona offline fino al "
                            + DATE_IT.format(graceUntil.atZone(ZoneId.systemDefault())) + ".";
        } else {
            status = LicenseStatus.VALID;
        }
        return info(status, message, s, c);
    }

    /**
     * Holder, email and dates come from the claims and are null when there is no usable token; the
     * licence key is masked.
     */
    private LicenseInfo info(LicenseStatus status, String message, LicenseState s, Claims c) {
        return new LicenseInfo(
                status,
                status.isUsable(),
                message,
                mask(s.getLicenseKey()),
                c != null ? c.get("holder", String.class) : null,
                c != null ? c.get("email", String.class) : null,
                c != null ? expiresAt(c) : null,
                c != null ? graceUntil(c) : null,
                s.getLastOnlineCheckAt(),
                machineId(s),
                machineName);
    }

    /** Attiva la licenza su questo PC; richiede il server licenze raggiungibile. */
    public synchronized LicenseInfo activate(String rawKey) {
        requireEnabled();
        // Trimmed and upper-cased before sending and storing; null becomes empty and is refused as
        // BAD_REQUEST.
        String key = rawKey == null ? "" : rawKey.trim().toUpperCase();
        if (key.isEmpty()) {
            throw new LicenseException("BAD_REQUEST", "Inserisci il codice di licenza");
        }
        LicenseState s = state();
        LicenseServerClient.Response response;
        try {
            // On a network failure nothing is persisted, because a first activation cannot work
            // offline.
            response = client.post("activate", requestBody(key, s));
        } catch (IOException e) {
            log.warn("Attivazione licenza: server non raggiungibile ({})", e.getMessage());
            throw new LicenseException(
                    OFFLINE,
                    "Impossibile contattare il server licenze. "
                            + "Per la prima attivazione serve una connessione a internet.");
        }
        // The server's status and message go to the caller, with defaults when either is null.
        if (!response.ok() || response.token() == null) {
            throw new LicenseException(
                    Objects.requireNonNullElse(response.status(), "ERROR"),
                    Objects.requireNonNullElse(response.message(), "Attivazione non riuscita"));
        }
        // The token is checked against this machine before anything is stored; on failure the
        // state is left as it was.
        Claims verified = verify(response.token(), s);
        if (verified == null) {
            throw new LicenseException("INVALID", "Il server licenze ha restituito una licenza non valida");
        }
        // The key is set only after verification, and storeToken saves it together with the token.
        s.setLicenseKey(key);
        storeToken(s, response.token(), verified);
        log.info("Licenza attivata per {}", verified.get("holder", String.class));
        return getInfo();
    }

    /** Riconvalida online; se il server non è raggiungibile resta in uso la licenza salvata. */
    public synchronized LicenseInfo refresh() {
        if (!properties.isEnabled()) {
            return getInfo();
        }
        LicenseState s = state();
        // The attempt time is recorded before the key check, so a state without a key still resets
        // the scheduled interval.
        lastOnlineAttempt = Instant.now(clock);
        checkedSinceStartup = true;
        if (s.getLicenseKey() == null) {
            return getInfo();
        }
        try {
            LicenseServerClient.Response response =
                    client.post("validate", requestBody(s.getLicenseKey(), s));
            // A token is verified only when the response is ok and carries a token; any other case
            // falls through to the status checks.
            Claims verified =
                    response.ok() && response.token() != null ? verify(response.token(), s) : null;
            if (verified != null) {
                storeToken(s, response.token(), verified);
            } else if (REJECTION_CODES.contains(response.status())) {
                log.warn(
                        "Licenza rifiutata dal server: {} - {}", response.status(), response.message());
                // The licence key is kept so a later refresh can retry. Saving with null claims
                // makes getInfo report REJECTED with the server's message.
                s.setToken(null);
                s.setLastErrorCode(response.status());
                s.setLastErrorMessage(response.message());
                save(s, null);
            } else {
                // Any other outcome, including an ok response whose token fails verification, is
                // treated as offline, and the saved token and claims stay in use.
                markOffline(s, "Risposta inattesa dal server licenze (HTTP " + response.httpStatus() + ")");
            }
        } catch (IOException e) {
            // Rete assente: resta in uso la licenza salvata
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            log.info("Server licenze non raggiungibile, uso la licenza salvata ({})", reason);
            markOffline(s, reason);
        }
        return getInfo();
    }

    /** Libera l'attivazione su questo PC. */
    public synchronized LicenseInfo deactivate() {
        // The server must confirm the release when a key is stored; NOT_FOUND counts as success,
        // so local data can still be cleared.
        requireEnabled();
        LicenseState s = state();
        if (s.getLicenseKey() != null) {
            try {
                LicenseServerClient.Response response =
                        client.post("deactivate", requestBody(s.getLicenseKey(), s));
                if (!response.ok() && !"NOT_FOUND".equals(response.status())) {
                    throw new LicenseException(
                            Objects.requireNonNullElse(response.status(), "ERROR"),
                            Objects.requireNonNullElse(response.message(), "Disattivazione non riuscita"));
                }
            } catch (IOException e) {
                // On a network failure nothing local is cleared, so the machine stays activated.
                throw new LicenseException(
                        OFFLINE,
                        "Impossibile contattare il server licenze: serve internet per liberare la licenza.");
            }
        }
        // installationId and lastSeenAt are kept, so machineId does not change and clock detection
        // keeps its reference point.
        s.setLicenseKey(null);
        s.setToken(null);
        s.setLastErrorCode(null);
        s.setLastErrorMessage(null);
        s.setLastOnlineCheckAt(null);
        save(s, null);
        return getInfo();
    }

    /**
     * Riconvalida periodica. Quando non è ancora il momento di riconvalidare, aggiorna solo
     * l'ultimo orario visto, usato per rilevare un orologio spostato indietro.
     */
    @Scheduled(initialDelayString = "PT3S", fixedDelayString = "PT1H")
    public void scheduledCheck() {
        if (!properties.isEnabled()) {
            return;
        }
        Instant now = Instant.now(clock);
        // Revalidation is due on the first run after startup, after checkInterval has passed, or
        // while offline. With the one-hour fixed delay, an offline machine retries about every
        // hour.
        boolean due =
                !checkedSinceStartup
                        || lastOnlineAttempt == null
                        || now.isAfter(lastOnlineAttempt.plus(properties.getCheckInterval()))
                        || OFFLINE.equals(state().getLastErrorCode());
        if (due) {
            refresh();
            return;
        }
        // lastSeenAt only moves forward, so a clock set back never lowers the reference point used
        // for CLOCK_ERROR.
        synchronized (this) {
            LicenseState s = state();
            if (s.getLastSeenAt() == null || now.isAfter(s.getLastSeenAt())) {
                s.setLastSeenAt(now);
                save(s, claims);
            }
        }
    }

    /**
     * Records a successful online check: clears any previous error and caches the verified claims
     * together with the saved row.
     */
    private void storeToken(LicenseState s, String token, Claims verified) {
        Instant now = Instant.now(clock);
        s.setToken(token);
        s.setLastOnlineCheckAt(now);
        s.setLastSeenAt(now);
        s.setLastErrorCode(null);
        s.setLastErrorMessage(null);
        save(s, verified);
    }

    /**
     * Keeps the stored token and cached claims, so the licence stays usable until its graceUntil.
     */
    private void markOffline(LicenseState s, String message) {
        Instant now = Instant.now(clock);
        s.setLastErrorCode(OFFLINE);
        s.setLastErrorMessage(message);
        if (s.getLastSeenAt() == null || now.isAfter(s.getLastSeenAt())) {
            s.setLastSeenAt(now);
        }
        save(s, claims);
    }

    /**
     * The entity returned by the repository replaces the cache; callers pass the claims that match
     * the token they leave in s.
     */
    private void save(LicenseState s, Claims c) {
        this.state = repository.save(s);
        this.claims = c;
    }

    /**
     * Double-checked lazy load of the single row with id 1. If it is missing, a row is created
     * with a random installation UUID. A stored token is verified at load time, so a tampered or
     * foreign token makes claims null.
     */
    private LicenseState state() {
        LicenseState s = state;
        if (s == null) {
            synchronized (this) {
                if (state == null) {
                    LicenseState loaded =
                            repository
                                    .findById(1L)
                                    .orElseGet(
                                            () -> {
                                                LicenseState created = new LicenseState();
                                                created.setInstallationId(UUID.randomUUID().toString());
                                                return repository.save(created);
                                            });
                    claims = loaded.getToken() != null ? verify(loaded.getToken(), loaded) : null;
                    state = loaded;
                }
                s = state;
            }
        }
        return s;
    }

    /** Verifica la firma Ed25519 e l'identità del PC. Null se il token non si può usare. */
    private Claims verify(String token, LicenseState s) {
        try {
            Claims c =
                    Jwts.parser()
                            .verifyWith(publicKey)
                            .requireIssuer("comanda-pro-license")
                            .build()
                            .parseSignedClaims(token)
                            .getPayload();
            if (!machineId(s).equals(c.get("mid", String.class))) {
                log.warn("Token di licenza emesso per un altro PC");
                return null;
            }
            // getInfo dereferences the issue time and graceUntil without null checks, so tokens
            // lacking either are refused here.
            if (c.getIssuedAt() == null || c.get("graceUntil") == null) {
                return null;
            }
            return c;
        } catch (JwtException | IllegalArgumentException e) {
            log.warn("Token di licenza non valido: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The activate, validate and deactivate calls all send the same four fields.
     */
    private Map<String, String> requestBody(String key, LicenseState s) {
        Map<String, String> body = new HashMap<>();
        body.put("licenseKey", key);
        body.put("machineId", machineId(s));
        body.put("machineName", machineName);
        body.put("appVersion", appVersion);
        return body;
    }

    /** Identificativo stabile del PC: hash dell'UUID di installazione e del nome host. */
    String machineId(LicenseState s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash =
                    digest.digest(
                            (s.getInstallationId() + "|" + machineName.toLowerCase(Locale.ROOT))
                                    .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the COMPUTERNAME environment variable first, then the local host name, then a fixed
     * fallback, so the result is never null.
     */
    private static String resolveMachineName() {
        String name = System.getenv("COMPUTERNAME");
        if (isBlank(name)) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                name = "sconosciuto";
            }
        }
        return name;
    }

    /**
     * ISO date string claim; when it is absent the licence has no expiry date.
     */
    private static LocalDate expiresAt(Claims c) {
        String value = c.get("expiresAt", String.class);
        return value == null ? null : LocalDate.parse(value);
    }

    /**
     * Numeric claim in epoch seconds; verify ensures it is present.
     */
    private static Instant graceUntil(Claims c) {
        return Instant.ofEpochSecond(((Number) c.get("graceUntil")).longValue());
    }

    /**
     * Expects Base64 of an X.509-encoded Ed25519 key. Bad encoding or a bad key stops startup with
     * IllegalStateException.
     */
    private static PublicKey parsePublicKey(String base64) {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim())));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("license.public-key non valida", e);
        }
    }

    /**
     * Shows the first 8 and last 5 characters, so "ABCD-EFGH-IJKL-MNOP" becomes "ABCD-EFG…-MNOP";
     * keys shorter than 8 characters are returned unchanged.
     */
    private static String mask(String key) {
        if (key == null || key.length() < 8) {
            return key;
        }
        return key.substring(0, 8) + "…" + key.substring(key.length() - 5);
    }

    /**
     * Guards activate and deactivate, which make no sense without the server configuration.
     */
    private void requireEnabled() {
        if (!properties.isEnabled()) {
            throw new LicenseException("DISABLED", "Il controllo licenza non è attivo in questa installazione");
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
