/*
 * Contract for an object whose isEnabled reports whether instrumentation is on.
 */
package mint;

public interface Instrumentation {
   boolean isEnabled();
}
