/*
 * Declares an empty class with no fields or methods, so it holds nothing.
 */
package com.allelia.lib.color;

public class ThemeHelper {

}
