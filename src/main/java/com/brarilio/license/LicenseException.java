package com.brarilio.license;

/** Errore di licenza con il codice del server (o BAD_REQUEST, OFFLINE, DISABLED, INVALID). */
public class LicenseException extends RuntimeException {

    private final String code;

    public LicenseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
