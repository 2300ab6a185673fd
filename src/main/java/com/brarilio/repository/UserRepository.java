/*
 * Spring Data repository for AppUser entities, with derived queries that fetch a user by username
 * or test whether a username already exists.
 */
package com.brarilio.repository;

import com.brarilio.model.AppUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<AppUser, Long> {
    Optional<AppUser> findByUsername(String username);
    boolean existsByUsername(String username);
}
