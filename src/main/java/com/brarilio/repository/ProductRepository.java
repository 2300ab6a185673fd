/*
 * Spring Data repository for Product entities, with derived queries filtering by category string,
 * by available being true, and by an exact name and category pair.
 */
package com.brarilio.repository;

import com.brarilio.model.Product;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductRepository extends JpaRepository<Product, Long> {

    List<Product> findByCategory(String category);

    List<Product> findByAvailableTrue();

    /**
     * Returns empty when nothing matches; Spring Data throws if more than one product shares the
     * pair.
     */
    Optional<Product> findByNameAndCategory(String name, String category);
}
