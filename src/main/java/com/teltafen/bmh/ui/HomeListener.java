/*
 * An empty class; inside HomeWindowDialog, that class's nested HomeListener interface shadows this
 * name.
 */
package com.teltafen.bmh.ui;

public class HomeListener {

}
