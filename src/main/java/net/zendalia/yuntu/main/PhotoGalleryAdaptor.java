/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package net.zendalia.yuntu.main;

public class PhotoGalleryAdaptor {

}
