/*
 * Declares an empty public class with no members in this package.
 */
package com.gmail.at.vrdream.musicscream;

public class Common {
}
