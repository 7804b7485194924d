package com.drarobex.notes.views.photozoom;

/**
 * <p>
 * Interface that allows to process with a touch or multiple touch from a view.
 * </p>
 */
public interface OnViewTouchActionListener {

    /**
     * @brief Process the touch action.
     */
    public void onTouchAction();
}
