package norterex;

/**
 * Which paths an attribute query may ask about: any, or only paths whose .gitattributes files were loaded.
 */
public enum AttributeSources {
    DEFAULT, NO_FILTER
}
