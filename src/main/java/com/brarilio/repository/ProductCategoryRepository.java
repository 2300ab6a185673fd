/*
 * Spring Data repository for ProductCategory entities, with derived queries on the name column to
 * fetch a category or check whether a name is already taken.
 */
package com.brarilio.repository;

import com.brarilio.model.ProductCategory;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductCategoryRepository extends JpaRepository<ProductCategory, Long> {
    Optional<ProductCategory> findByName(String name);
    boolean existsByName(String name);
}
