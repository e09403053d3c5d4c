/*
 * Stand-in for the maker's SDK: receives the body of a successful NowisHttpClient request.
 */
package com.nowistech.game.NowisAdController;

public interface NowisResponseHandler {
	void handle(String received);
}
