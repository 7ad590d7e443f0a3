package net.ralsania.datatable.io;

import lombok.Value;
import lombok.With;

/**
 * An exporter option: name, description, default value and the maximum length of its value (0
 * for none). The maximum length is shown to whoever sets the options; it is not enforced here.
 */
@Value
public class Property {
    String name;
    String description;
    String defaultValue;
    @With
    int maxLength;

    /**
     * @param aName the option's name
     * @param aDescription what it does
     * @param aDefault its default value
     * @return a text option
     */
    public static Property forString(final String aName, final String aDescription, final String aDefault) {
        return new Property(aName, aDescription, aDefault, 0);
    }

    /**
     * @param aName the option's name
     * @param aDescription what it does
     * @param aDefault its default value
     * @return a yes/no option, its default stored as "true" or "false"
     */
    public static Property forBoolean(final String aName, final String aDescription, final boolean aDefault) {
        return forString(aName, aDescription, Boolean.toString(aDefault));
    }
}
