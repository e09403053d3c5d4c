package com.eltenex.weirdvoice.blue;

/**
 * The "more games" list: the game collection list.
 */
public class GameList extends CollectionGameList {
}
