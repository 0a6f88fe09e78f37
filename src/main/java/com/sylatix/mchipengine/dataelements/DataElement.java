package com.sylatix.mchipengine.dataelements;

/**
 * A card-side data element holding its value.
 */
public abstract class DataElement<T> {

    public T value;
}
