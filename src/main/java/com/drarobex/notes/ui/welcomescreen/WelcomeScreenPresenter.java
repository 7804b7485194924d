/*
 * Declares no methods, so holders of this type can call none.
 */
package com.drarobex.notes.ui.welcomescreen;

public interface WelcomeScreenPresenter {
}
