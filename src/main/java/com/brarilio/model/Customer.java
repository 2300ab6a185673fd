package com.brarilio.model;

import com.brarilio.security.crypto.EncryptedStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Customer whose personal data (name, phone number, address, intercom) is stored encrypted.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "customers")
public class Customer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Convert(converter = EncryptedStringConverter.class)
    @Column
    private String name;

    @Convert(converter = EncryptedStringConverter.class)
    @Column
    private String phoneNumber;

    @Convert(converter = EncryptedStringConverter.class)
    @Column
    private String address;

    @Convert(converter = EncryptedStringConverter.class)
    @Column
    private String intercom;

    @Column
    private String zone;

    /**
     * HMAC of the plaintext phone number (CryptoService.hmac), so a customer can be found by
     * phone without decrypting every row.
     */
    @Column
    private String phoneNumberHash;
}
