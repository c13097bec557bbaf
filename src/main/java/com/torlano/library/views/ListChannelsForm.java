/*
 * Pairs an editor with its channel list and two flags, expanded and new, as a plain mutable
 * holder. The no-argument constructor starts with an empty list, and isNouveau stays false until
 * it is set.
 */
package com.torlano.library.views;

import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

public class ListChannelsForm {
	private PressEditor editor;
	private ArrayList<PressChannel> listChannel;
	private boolean isNouveau;
	private boolean isExpended;

	public ListChannelsForm() {
		listChannel = new ArrayList<PressChannel>();
	}

	/**
	 * The list is stored exactly as passed, so a null list stays null.
	 */
	public ListChannelsForm(PressEditor editor,
			ArrayList<PressChannel> listChannel, boolean isExpended) {
		this.editor = editor;
		this.isExpended = isExpended;
		this.listChannel = listChannel;

	}

	public PressEditor getEditor() {
		return editor;
	}

	public void setEditor(PressEditor editor) {
		this.editor = editor;
	}

	public ArrayList<PressChannel> getListChannel() {
		return listChannel;
	}

	public void setListChannel(ArrayList<PressChannel> listChannel) {
		this.listChannel = listChannel;
	}

	public boolean isExpended() {
		return isExpended;
	}

	public void setExpended(boolean isExpended) {
		this.isExpended = isExpended;
	}

	public boolean isNouveau() {
		return isNouveau;
	}

	public void setNouveau(boolean isNouveau) {
		this.isNouveau = isNouveau;
	}
}
