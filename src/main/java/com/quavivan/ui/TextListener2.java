package com.quavivan.ui;

/**
 * Instances of classes that implement this interface are notified of edit
 * events of a text editor.
 *
 */
public interface TextListener2 {

    /**
     * Returns the editor.
     */
    TextComponent2 getEditor();

    /**
     * Called when the editor is activated.
     */
    void onActivate();

    /**
     * Called when the editor is deactivated.
     */
    void onDeactivate();

    /**
     * Called when the text of the editor changes.
     */
    void onEdit(TextComponent2 source, int location, int charsPer, int eventId);
}
