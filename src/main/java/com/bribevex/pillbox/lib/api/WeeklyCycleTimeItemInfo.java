/*
 * Declares an empty type with no fields or methods.
 */
package com.bribevex.pillbox.lib.api;

public class WeeklyCycleTimeItemInfo {
}
