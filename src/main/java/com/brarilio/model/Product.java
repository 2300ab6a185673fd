/*
 * JPA entity for a product on the products table, holding a required name, the category's code as
 * plain text and an availability flag.
 */
package com.brarilio.model;

import jakarta.persistence.Column;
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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "products")
public class Product {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * The category's internal code (ProductCategory.name), kept as a plain string.
     */
    @Column
    private String category;

    /**
     * A primitive boolean, so it is false until set and can never be null.
     */
    @Column(nullable = false)
    private boolean available;
}
