package com.fenlenix.mwalletsdk.model;

import java.util.Collection;

/**
 * Properties are keyed by name. The caller chooses T in getExtraProperty, and the compiler does
 * not check it.
 */
public interface ExtensibleObject
{
    /**
     * returns a specific property fetched by name.
     */
    <T> ExtProperty<T> getExtraProperty( final String name );

    /**
     * returns all properties
     */
    Collection<ExtProperty> getExtraProperties();

    /**
     * update or set an extra property
     */
    void setExtraProperty( final ExtProperty extraProperty );

    /**
     * removes a property from extra properties
     * @return true if removed
     */
    boolean removeExtraProperty( final String key );
}
