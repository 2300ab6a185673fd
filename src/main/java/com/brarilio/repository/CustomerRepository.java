/*
 * Spring Data repository for Customer entities keyed by Long, adding a lookup that matches the
 * stored phoneNumberHash field exactly.
 */
package com.brarilio.repository;

import com.brarilio.model.Customer;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomerRepository extends JpaRepository<Customer, Long> {
    Optional<Customer> findByPhoneNumberHash(String phoneNumberHash);
}
