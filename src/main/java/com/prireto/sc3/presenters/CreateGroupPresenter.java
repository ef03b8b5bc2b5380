package com.prireto.sc3.presenters;

/**
 * Interface for Class of which responsibility
 * is to create group depending on input entered by user
 */
public interface CreateGroupPresenter
{
	void onNameEntered(String name);

	void createGroup(String name, java.util.ArrayList<CharSequence> list);
}
