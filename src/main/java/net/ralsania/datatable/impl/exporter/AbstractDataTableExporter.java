package net.ralsania.datatable.impl.exporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Base of the exporters: holds the options and the progress listeners.
 */
public abstract class AbstractDataTableExporter implements IDataTableExporter {
    @Getter
    private final List<Property> properties;
    private final List<Consumer<ExportProgressEvent>> listeners = new ArrayList<>();

    /**
     * @param aProperties the options this exporter takes
     */
    protected AbstractDataTableExporter(final List<Property> aProperties) {
        properties = aProperties;
    }

    @Override
    public void addProgressListener(final Consumer<ExportProgressEvent> aListener) {
        listeners.add(aListener);
    }

    /**
     * Tells every listener of a step.
     *
     * @return true if a listener asked to abort
     */
    protected boolean fireEvent(final IDataTable aTable, final ExportProgressEvent.EventType aType, final long aRow) {
        ExportProgressEvent event = new ExportProgressEvent(aTable, aType, aRow);
        listeners.forEach(l -> l.accept(event));
        return event.isAbort();
    }

    /**
     * Tells every listener of a step, and fails when one of them asked to abort.
     *
     * @throws IOException if a listener asked to abort
     */
    protected void fireEventAndFailOnAbort(final IDataTable aTable, final ExportProgressEvent.EventType aType,
        final long aRow) throws IOException {
        if (fireEvent(aTable, aType, aRow)) {
            throw new IOException("Export aborted by a listener at " + aType);
        }
    }

    /**
     * @return the given value, or the option's default when there is none
     */
    protected String getStringValue(final Property aProperty, final @Nullable String aValue) {
        return (aValue != null) ? aValue : aProperty.getDefaultValue();
    }

    /**
     * @return the given value, or the option's default when there is none, as a boolean
     */
    protected boolean getBooleanValue(final Property aProperty, final @Nullable String aValue) {
        return Boolean.parseBoolean(getStringValue(aProperty, aValue));
    }
}
