package com.eltenex.weirdvoice.blue;

/**
 * The game screen of bin type 7: this app's own game.
 */
public class AirMain extends Main {
}
