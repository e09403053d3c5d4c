package com.eltenex.weirdvoice.blue;

/**
 * The gallery screen of bin type 6: the picture viewer.
 */
public class GalleryList extends ViewPictureScreen {
}
