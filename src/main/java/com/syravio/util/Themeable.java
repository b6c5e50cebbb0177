package com.syravio.util;

/**
 * Something that shows the current theme and can apply it again when the theme changes.
 */
public interface Themeable {

    /**
     * @return true when the theme was applied
     */
    boolean applyTheme();
}
