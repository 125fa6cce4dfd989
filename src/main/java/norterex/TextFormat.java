/*
 * Three text formats, each holding its lowercase name as label.
 */
package norterex;

enum TextFormat {
    NONE("none"),
    SHORT("short"),
    FULL("full");

    final String label;

    TextFormat(String label) {
        this.label = label;
    }
}
