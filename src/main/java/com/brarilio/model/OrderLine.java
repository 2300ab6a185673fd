/*
 * One line of an order on order_lines: a product, quantity, unit price, two flags and notes. The
 * owning Order fills the order_id column through its join column.
 */
package com.brarilio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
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
@Table(name = "order_lines")
public class OrderLine {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Product product;

    @Column(nullable = false)
    private Integer quantity;

    @Column(nullable = false)
    private Double unitPrice;

    /**
     * Builder.Default gives false, not null, to a builder that never sets the flag, which the
     * not-null column would otherwise refuse.
     */
    @Column(nullable = false)
    @Builder.Default
    private Boolean isPinsa = false;

    @Column(nullable = false)
    @Builder.Default
    private Boolean noLactose = false;

    @Column
    private String notes;
}
