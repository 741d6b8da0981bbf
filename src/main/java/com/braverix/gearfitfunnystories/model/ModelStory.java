/*
 * Holds one story's title and text as a serializable bean, and compareTo orders stories by title
 * alone with String's char-by-char ordering, so sorting a story whose title is null throws
 * NullPointerException.
 */
package com.braverix.gearfitfunnystories.model;

import java.io.Serializable;

/**
 * One story: its title and its text. Stories sort by title.
 */
public class ModelStory implements Serializable, Comparable<ModelStory> {
	private static final long serialVersionUID = 1L;

	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int compareTo(ModelStory another) {
		return title.compareTo(another.title);
	}
}
