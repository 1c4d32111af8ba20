package mint;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Type-agnostic map of objects. Use carefully!
 */
class ObjectMap extends ConcurrentHashMap<String, Object> {

	/**
	 * Values are untyped, so callers must cast on read and know what they stored.
	 */
	public ObjectMap() {
	}
	
}
