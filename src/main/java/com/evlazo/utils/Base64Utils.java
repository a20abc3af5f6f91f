package com.evlazo.utils;

/**
 * An empty utility class with no fields or methods.
 */
public class Base64Utils {
}
