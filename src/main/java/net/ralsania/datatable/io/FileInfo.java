package net.ralsania.datatable.io;

import lombok.Value;

/**
 * A file type: its extension (without the dot), description and id.
 */
@Value(staticConstructor = "createFor")
public class FileInfo {
    String extension;
    String description;
    String id;
}
