package com.brarilio.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProductCategoryDTO {
    private Long id;
    private String name;
    private String displayName;
    private String color;
    /**
     * Null means "not given": create stores 0 and update leaves the stored value.
     */
    private Integer sortOrder;
}
