/*
 * Describes one SQLite table column as a name, a storage type and an attribute, created only
 * through the static buildDBColumn factories since the constructor is private. Both enums'
 * toString() values are the SQL keywords, and getDefinition() joins name, type and attribute into
 * the text of a column definition. Equality and hashing use only the name, so a set of columns
 * treats two columns with the same name as duplicates whatever their types.
 */
package com.fenlenix.mwalletsdk.database.internal;

public class DBColumn {

    public static enum DBColumnAttribute {
        /**
         * Empty keyword, so a plain column's definition ends in a trailing space, e.g. "ImageUri
         * TEXT ".
         */
        NONE(""),
        PRIMARY_KEY("PRIMARY KEY");

        private final String attributeName;

        DBColumnAttribute(String attributeName) {
            this.attributeName = attributeName;
        }

        @Override
        public String toString() {
            return this.attributeName;
        }
    }

    public static enum DBColumnType {

        NULL("NULL"),
        INTEGER("INTEGER"),
        REAL("REAL"),
        TEXT("TEXT"),
        BLOB("BLOB");

        private final String typeName;

        DBColumnType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Class expected for a value of this type, boxed for scalars. NULL has no Java type and yields null.
         */
        public Class<?> asJavaType() {
            switch (this) {
                case BLOB: return byte[].class;
                case REAL: return Double.class;
                case TEXT: return String.class;
                // Readers of INTEGER columns cast the stored value to Integer, matching this
                // mapping.
                case INTEGER: return Integer.class;
                case NULL: return null;
            }
            // Unreached for any constant, but required because the compiler does not treat an enum
            // switch as exhaustive.
            return null;
        }

        @Override
        public String toString() {
            return this.typeName;
        }
    }

    private String name;
    private DBColumnType type;
    private DBColumnAttribute attribute;

    private DBColumn(String name, DBColumnType type, DBColumnAttribute attribute) {
        this.name = name;
        this.type = type;
        this.attribute = attribute;
    }

    public static DBColumn buildDBColumn(String name, DBColumnType type) {
        return new DBColumn(name, type, DBColumnAttribute.NONE);
    }

    public static DBColumn buildDBColumn(String name, DBColumnType type, DBColumnAttribute attribute) {
        return new DBColumn(name, type, attribute);
    }

    public String getName() {
        return this.name;
    }

    public DBColumnType getType() {
        return this.type;
    }

    public String getTypeString() {
        return this.type.toString();
    }

    public DBColumnAttribute getAttribute() {
        return this.attribute;
    }

    public String getAttributeString() {
        return this.attribute.toString();
    }

    public String getDefinition() {
        // Example: InstrumentId as TEXT with PRIMARY_KEY gives "InstrumentId TEXT PRIMARY KEY".
        return getName() + " " + getTypeString() + " " + getAttributeString();
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    // Columns are identified by name, consistent with hashCode()
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DBColumn)) {
            return false;
        }
        return this.name.equals(((DBColumn) other).name);
    }
}
