/*
 * Reads values from plain objects by property name, for code that treats records as maps.
 */
package lorlatia.commons.utils

class ObjectUtils {

	/**
	 * Returns the value of the named property, or null when the object has no such property (for
	 * example the 'id' that ExportUtils looks up on every record).
	 */
	static getValue(Object object, String name) {
		try {
			return object?."${name}"
		} catch (MissingPropertyException e) {
			return null
		}
	}
}
