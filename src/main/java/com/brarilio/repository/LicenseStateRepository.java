/*
 * Spring Data repository giving standard CRUD and paging access to LicenseState entities keyed by
 * Long.
 */
package com.brarilio.repository;

import com.brarilio.model.LicenseState;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LicenseStateRepository extends JpaRepository<LicenseState, Long> {
}
