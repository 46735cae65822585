package com.jalrorix.commonlib.model;

/**
 * The result the speech evaluation engine gives for a recording; handed on to the class screen's
 * fragments as it is.
 */
public class EvalResult {
}
