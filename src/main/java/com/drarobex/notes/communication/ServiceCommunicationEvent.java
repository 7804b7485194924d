/*
 * Declares no fields or methods, so instances differ only by their type.
 */
package com.drarobex.notes.communication;

public class ServiceCommunicationEvent {
}
