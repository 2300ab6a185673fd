/*
 * JPA attribute converter that encrypts each String attribute on its way to the database column
 * and decrypts it on the way back, delegating both directions to the shared instance returned by
 * CryptoService.getInstance().
 */
package com.brarilio.security.crypto;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class EncryptedStringConverter implements AttributeConverter<String, String> {

    @Override
    public String convertToDatabaseColumn(String attribute) {
        return CryptoService.getInstance().encrypt(attribute);
    }

    @Override
    public String convertToEntityAttribute(String dbData) {
        return CryptoService.getInstance().decrypt(dbData);
    }
}
