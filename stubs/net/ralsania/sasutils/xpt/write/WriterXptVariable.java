/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils.xpt.write;

import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.bdat.write.WriterVariable;

/**
 * A variable of an XPT member being written.
 */
public class WriterXptVariable extends WriterVariable {
    WriterXptVariable(final String aName, final VariableType aType, final int aWidth) {
        super(aName, aType, aWidth);
    }
}
