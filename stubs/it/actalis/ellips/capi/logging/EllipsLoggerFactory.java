package it.actalis.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the outside logging factory that DBSequenceManager imports, which can't be had
 * here: it hands on to slf4j.
 */
public class EllipsLoggerFactory {
	public static Logger getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}
}
