package com.drarobex.notes.ui.createnote;

/**
 * Voice-note presenter contract. It adds nothing to CreateNotePresenter.
 */
public interface CreateVoiceNotePresenter extends CreateNotePresenter {

}
