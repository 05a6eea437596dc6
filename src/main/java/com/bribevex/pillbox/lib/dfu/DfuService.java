/*
 * Declares an empty class with no fields or methods.
 */
package com.bribevex.pillbox.lib.dfu;

public class DfuService {
}
