package norterex;

/**
 * How precisely file times are compared with the times stored in the index.
 */
public enum TimestampPrecision {
  nanos,
  micros,
  millis,
  seconds
}
