/*
 * Declares a public class in this package with no fields or methods.
 */
package com.elravo.chat;

public class convertImageToByte {
}
