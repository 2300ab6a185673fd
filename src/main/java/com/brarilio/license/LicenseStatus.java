package com.brarilio.license;

/** Esito della verifica locale della licenza. */
public enum LicenseStatus {
    /** Controllo licenza non attivo. */
    DISABLED(true),
    /** Nessuna licenza ancora associata a questo PC. */
    NOT_ACTIVATED(false),
    /** Licenza valida. */
    VALID(true),
    /** Server non raggiungibile, ma la licenza salvata è ancora nel periodo di grazia. */
    OFFLINE(true),
    /** Periodo di grazia scaduto senza riuscire a riconvalidare: serve internet. */
    GRACE_EXPIRED(false),
    /** Licenza scaduta (data di scadenza superata). */
    EXPIRED(false),
    /** Licenza rifiutata dal server licenze. */
    REJECTED(false),
    /** Data/ora di sistema anomala. */
    CLOCK_ERROR(false),
    /** Token salvato non valido (manomesso o emesso per un altro PC). */
    INVALID(false);

    /**
     * Read by LicenseService.info to fill the usable flag. Only DISABLED, VALID and OFFLINE let
     * the application run.
     */
    private final boolean usable;

    LicenseStatus(boolean usable) {
        this.usable = usable;
    }

    public boolean isUsable() {
        return usable;
    }
}
