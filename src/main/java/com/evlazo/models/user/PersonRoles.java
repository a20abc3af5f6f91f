/*
 * Declares an empty class with no fields or methods.
 */
package com.evlazo.models.user;

public class PersonRoles
{
}
