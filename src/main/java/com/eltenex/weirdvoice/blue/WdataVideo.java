package com.eltenex.weirdvoice.blue;

/**
 * The entries screen of bin type 4: the entries list.
 */
public class WdataVideo extends WdataList {
}
