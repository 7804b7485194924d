package com.drarobex.notes.noteobject;

/**
 * EventBus event about audio playback. Types: 2 asks AudioPlayerService to stop, 3 is playback
 * progress (value = current position in ms), 4 is playback finished (value = total length in whole
 * seconds). The service stamps progress and finish events with the tag and note id it was started
 * with, so each list only handles its own player.
 */
public class AudioPlayerObject {

    private final int type;
    private final int value;
    private String tag;
    private String noteId;

    public AudioPlayerObject(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    /**
     * Same as getType, under the name NoteObjectRecycleAdapter reads.
     */
    public int getEventType() {
        return type;
    }

    /**
     * Same as getType, under the name NoteDetailsPresenterImpl reads.
     */
    public int getAction() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Same as getValue, under the name NoteObjectRecycleAdapter reads.
     */
    public int getProgress() {
        return value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }
}
