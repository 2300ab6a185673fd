/*
 * JPA entity for a product category in the product_categories table, with a database-generated
 * identity key, a required unique name, a required display name, an optional color and a sort
 * order.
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

/**
 * Product category managed by the admin.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "product_categories")
public class ProductCategory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String name;        // Internal code: "PINSA", "DRINK", etc.

    @Column(nullable = false)
    private String displayName; // Name shown on the UI

    @Column
    private String color;       // UI color

    /**
     * Builder.Default keeps sortOrder at 0 for builder-created instances that never set it,
     * matching what the no-args constructor gets from the initializer.
     */
    @Column(name = "sort_order")
    @Builder.Default
    private Integer sortOrder = 0;
}
