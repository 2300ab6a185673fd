/*
 * Handles listing, creating, updating and deleting product categories, converting entities to
 * ProductCategoryDTO objects through toDTO. Listing returns categories in ascending sortOrder,
 * creation normalizes the name to upper case and rejects duplicates, and update never touches the
 * name, so a category's name cannot change after creation.
 */
package com.brarilio.service;

import com.brarilio.dto.ProductCategoryDTO;
import com.brarilio.model.ProductCategory;
import com.brarilio.repository.ProductCategoryRepository;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProductCategoryService {

    private final ProductCategoryRepository repository;

    public List<ProductCategoryDTO> getAll() {
        // Sorted in memory after loading every row; the sort is stable, so categories with equal
        // sortOrder keep the order findAll returned.
        return repository.findAll().stream()
                .sorted((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()))
                .map(this::toDTO)
                .collect(Collectors.toList());
    }

    public ProductCategoryDTO create(ProductCategoryDTO dto) {
        // Upper-cased with the default locale and then trimmed, so " pinsa " is checked and stored
        // as "PINSA"; a null name throws NullPointerException here.
        String name = dto.getName().toUpperCase().trim();
        // Checking first gives a clear IllegalArgumentException for duplicates; the unique
        // constraint on the name column also enforces this in the database.
        if (repository.existsByName(name)) {
            throw new IllegalArgumentException("Category already exists: " + name);
        }
        ProductCategory entity = ProductCategory.builder()
                .name(name)
                .displayName(dto.getDisplayName())
                .color(dto.getColor())
                .sortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0)
                .build();
        return toDTO(repository.save(entity));
    }

    public ProductCategoryDTO update(Long id, ProductCategoryDTO dto) {
        // An unknown id throws a plain RuntimeException; displayName and color are then
        // overwritten even with null, while sortOrder changes only when the DTO supplies one.
        ProductCategory entity = repository.findById(id)
                .orElseThrow(() -> new RuntimeException("Category not found"));
        entity.setDisplayName(dto.getDisplayName());
        entity.setColor(dto.getColor());
        if (dto.getSortOrder() != null) entity.setSortOrder(dto.getSortOrder());
        return toDTO(repository.save(entity));
    }

    public void delete(Long id) {
        repository.deleteById(id);
    }

    private ProductCategoryDTO toDTO(ProductCategory entity) {
        return ProductCategoryDTO.builder()
                .id(entity.getId())
                .name(entity.getName())
                .displayName(entity.getDisplayName())
                .color(entity.getColor())
                .sortOrder(entity.getSortOrder())
                .build();
    }
}
