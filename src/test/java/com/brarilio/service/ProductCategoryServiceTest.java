/*
 * Drives the product category service through one ordered scenario on the shared backend test
 * setup: create, duplicate rejection, listing, partial update, failed update and delete, where
 * later steps rely on ids and sort orders set earlier.
 */
package com.brarilio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarilio.BackendTest;
import com.brarilio.dto.ProductCategoryDTO;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ProductCategoryServiceTest extends BackendTest {

    @Autowired
    private ProductCategoryService service;

    @Test
    void createUpdateListAndDelete() {
        ProductCategoryDTO drink = service.create(dto(" drink ", "Bevande", 2));
        ProductCategoryDTO pinsa = service.create(dto("pinsa", "Pinse", 1));
        assertEquals("DRINK", drink.getName());
        // Names are compared after trimming and case folding, so "Pinsa " clashes with the stored
        // PINSA and create must throw.
        assertThrows(IllegalArgumentException.class, () -> service.create(dto("Pinsa ", "Altro", 3)));

        // Listing follows sortOrder: PINSA at 1 comes before DRINK at 2.
        assertEquals(List.of("PINSA", "DRINK"), service.getAll().stream().map(ProductCategoryDTO::getName).toList());

        // Update keeps the stored name and treats a null sortOrder as unchanged, so 2 survives.
        ProductCategoryDTO updated = service.update(drink.getId(), dto("IGNORED", "Bibite", null));
        assertEquals("DRINK", updated.getName());
        assertEquals("Bibite", updated.getDisplayName());
        assertEquals(2, updated.getSortOrder());
        // Zero is applied as a real value, putting DRINK (0) ahead of PINSA (1).
        assertEquals(0, service.update(drink.getId(), dto(null, "Bibite", 0)).getSortOrder());
        assertEquals(List.of("DRINK", "PINSA"), service.getAll().stream().map(ProductCategoryDTO::getName).toList());
        assertThrows(RuntimeException.class, () -> service.update(-1L, dto(null, "X", null)));

        service.delete(pinsa.getId());
        assertTrue(service.getAll().stream().noneMatch(c -> c.getName().equals("PINSA")));
    }

    private static ProductCategoryDTO dto(String name, String displayName, Integer sortOrder) {
        return ProductCategoryDTO.builder().name(name).displayName(displayName).sortOrder(sortOrder).build();
    }
}
