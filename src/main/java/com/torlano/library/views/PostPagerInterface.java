/*
 * Callbacks the host activity implements for post arrow navigation.
 */
package com.torlano.library.views;

public interface PostPagerInterface {
	void onClickRightPost();
	
	void onClickLeftPost();
}
