/*
 * Callbacks a fragment implements to react when it is hidden or shown again.
 */
package com.torlano.library.views;

public interface FragmentVisibilityInterface {
    void fragmentBecomeHidden();
    void fragmentBecomeVisible();
}
