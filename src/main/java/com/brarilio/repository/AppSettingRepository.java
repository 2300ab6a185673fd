/*
 * Spring Data repository giving standard CRUD and paging access to AppSetting entities keyed by a
 * String.
 */
package com.brarilio.repository;

import com.brarilio.model.AppSetting;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AppSettingRepository extends JpaRepository<AppSetting, String> {
}
