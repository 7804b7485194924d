/*
 * Contract for a screen that can show a loading state or an error message.
 */
package com.drarobex.notes;

public interface BaseView {

    void showProgress();

    void showError(String errorMessage);



}
