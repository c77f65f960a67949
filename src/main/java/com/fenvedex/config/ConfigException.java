/*
 * Unchecked exception signalling a configuration file error, optionally with a message.
 */
package com.fenvedex.config;

public class ConfigException extends RuntimeException {

	public ConfigException() {
		super();
	}

	public ConfigException(String message) {
		super(message);
	}
}
