package net.ralsania.datatable.values;

import lombok.Value;

/**
 * A coded missing value: 60 is the SAS missing value ._, 64 is ., and 65 to 90 are .A to .Z.
 */
@Value
public class MissingValue {
    byte value;
}
