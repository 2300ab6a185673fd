package com.brarilio.service;

import com.brarilio.model.AppSetting;
import com.brarilio.repository.AppSettingRepository;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SettingsService {

    private final AppSettingRepository repository;

    /**
     * The stored value of the setting, or the default when the setting is not stored.
     */
    public String getSettingValue(String key, String defaultValue) {
        return repository.findById(key).map(AppSetting::getValue).orElse(defaultValue);
    }
}
