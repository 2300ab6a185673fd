/*
 * JPA entity for an order on the orders table, linking a customer, a delivery time, its lines, a
 * total and notes. The order owns its lines, which are stored in order_lines through an order_id
 * join column.
 */
package com.brarilio.model;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A customer's order, as printed on the receipt.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "orders")
public class Order {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Customer customer;

    @Column
    private LocalDateTime deliveryTime;

    /**
     * Cascade ALL with orphanRemoval means saving the order also saves its lines, and a line
     * removed from this list is deleted. Builder.Default keeps the list non-null when an order is
     * built without lines.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "order_id")
    @Builder.Default
    private List<OrderLine> lines = new ArrayList<>();

    /**
     * Stored as given: nothing in this entity derives it from the lines.
     */
    @Column
    private Double total;

    @Column
    private String notes;
}
