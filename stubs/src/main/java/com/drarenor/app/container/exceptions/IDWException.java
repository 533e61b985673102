package com.drarenor.app.container.exceptions;

import java.util.Map;

/**
 * Stand-in for the maker's platform interface: an exception carrying extra instructors (key/value
 * notes such as the chain info and trace id).
 */
public interface IDWException {

    Map<String, Object> getInstructors();
}
