package norterex;

import java.io.IOException;

/**
 * Reads the text, filter and ident attributes of a work-tree file.
 */
interface AttributeLoader {
    ConfigData getTextAndFilterAndIdent(FilePathSpec path) throws IOException;
}
