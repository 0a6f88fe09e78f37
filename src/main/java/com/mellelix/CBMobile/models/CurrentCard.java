/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.mellelix.CBMobile.models;

public class CurrentCard {
}
