/*
 * Mutable holder that pairs an editor with its channel list plus two flags, expanded and new, and
 * does no JSON parsing of its own.
 */
package com.torlano.library.model;

import java.util.ArrayList;

public final class PressEditorWithChannels{

    private PressEditor editor;
    private ArrayList<PressChannel> listChannel;
    private boolean isExpended;
    private boolean isNouveau;

    /**
     * Starts with an empty channel list so getListChannel is non-null; the editor stays null until
     * setEditor is called.
     */
    public PressEditorWithChannels () {
        this.listChannel=new ArrayList<>();
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show here. isNouveau
     * stays false until setNouveau is called.
     */
    public PressEditorWithChannels (PressEditor editor, ArrayList<PressChannel> listChannel, boolean isExpended) {
        this.editor=editor;
        this.isExpended=isExpended;
        this.listChannel=listChannel;

    }

    public PressEditor getEditor () {
        return editor;
    }

    public void setEditor (PressEditor editor) {
        this.editor=editor;
    }

    public ArrayList<PressChannel> getListChannel () {
        return this.listChannel;
    }

    public void setListChannel (ArrayList<PressChannel> listChannel) {
        this.listChannel=listChannel;
    }

    public boolean isExpended () {
        return isExpended;
    }

    public void setExpended (boolean expended) {
        isExpended = expended;
    }

    public boolean isNouveau () {
        return isNouveau;
    }

    public void setNouveau (boolean nouveau) {
        isNouveau = nouveau;
    }
}
