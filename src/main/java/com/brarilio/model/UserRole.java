/*
 * Lists the two user roles, admin and manager.
 */
package com.brarilio.model;

public enum UserRole {
    ROLE_ADMIN,
    ROLE_MANAGER
}
