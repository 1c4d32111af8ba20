/*
 * Log severity levels, declared in order from Verbose to Error.
 */
package mint;

public enum LogLevel {
	
	Verbose,
	
	Debug,
	
	Info,
	
	Warning,
	
	Error
}
