/*
 * Holds one named extra property whose value has a generic type, plus an ExtPropertyType tag taken
 * from the value's class. The tag is worked out by getTypeFromClass, both when the three-argument
 * constructor runs and when setType is called. Only String, Integer, Long, Float and Double
 * classes are accepted. buildByDBColumnAndValues creates a property from a DBColumn's name.
 */
package com.fenlenix.mwalletsdk.model;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;

import java.security.InvalidParameterException;

public class ExtProperty<T>
{
    private String name = null;
    private ExtPropertyType type;
    private T value = null;

    /**
     * Leaves name, value and type null, and type stays null until setType is called.
     */
    public ExtProperty()
    {

    }

    public ExtProperty( final String name, final Class<T> valueClass, final T value )
    {
        this.name = name;
        this.value = value;
        this.type = this.getTypeFromClass( valueClass );
    }

    /**
     * this method determines the type of the ExtProperty from the Value type.
     * Requires a Class<?> to be set.
     */
    private ExtPropertyType getTypeFromClass( final Class<T> valueClass )
    {
        ExtPropertyType result;

        // The tests run in order and check whether the given class is the same as, or a supertype
        // of, each candidate. So Object.class matches the first test and gives STRING.
        if ( valueClass.isAssignableFrom( String.class ) )
        {
            result = ExtPropertyType.STRING;
        }
        else if ( valueClass.isAssignableFrom( Integer.class ) )
        {
            result = ExtPropertyType.INTEGER;
        }
        else if ( valueClass.isAssignableFrom( Long.class ) )
        {
            result = ExtPropertyType.LONG;
        }
        else if ( valueClass.isAssignableFrom( Float.class ) )
        {
            result = ExtPropertyType.FLOAT;
        }
        else if ( valueClass.isAssignableFrom( Double.class ) )
        {
            result = ExtPropertyType.DOUBLE;
        }
        else
        {
            // Any other class, for example Boolean, ends up here, so the constructor or setType
            // throws this runtime exception.
            throw new InvalidParameterException( "invalid property type" );
        }

        return result;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName( final String name )
    {
        this.name = name;
    }

    public T getValue()
    {
        return this.value;
    }

    /**
     * Only the value changes, so the type tag keeps whatever class was last given.
     */
    public void setValue( final T value )
    {
        this.value = value;
    }

    public void setType( final Class<T> valueClass )
    {
        this.type = this.getTypeFromClass( valueClass );
    }

    public ExtPropertyType getType()
    {
        return this.type;
    }

    public static <K> ExtProperty<K> buildByDBColumnAndValues( final DBColumn column,
                                                               final K value,
                                                               final Class<K> valueClass )
    {
        // A null class gives back null instead of throwing, so callers have to check the result.
        if ( valueClass == null )
        {
            return null;
        }

        return new ExtProperty<K>( column.getName(), valueClass, value );
    }

    @Override
    public String toString()
    {
        return "ExtProperty{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", value=" + value +
                '}';
    }
}
