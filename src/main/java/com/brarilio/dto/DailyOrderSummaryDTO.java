/*
 * Lombok-built data holder for one day's order totals: order count, revenue and per-category
 * product counts, constructible empty, positionally or by builder.
 */
package com.brarilio.dto;

import java.time.LocalDate;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DailyOrderSummaryDTO {
    private LocalDate date;
    private Long totalOrders;
    private Double totalRevenue;
    private Map<String, Integer> productCountsByCategory;
}
