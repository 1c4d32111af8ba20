package mint;

/**
 * What SendCallback.onEvent receives; nothing in the library calls onEvent yet.
 */
public class Event {
}
