/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.teltafen.bmh.entity;

public class DeskItem {
}
