package norterex;

/**
 * The encodings a diff content builder offers for its contents.
 */
public final class EncoderSet {
}
