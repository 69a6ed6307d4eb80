/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.ui.util;

public class InitBle {
}
