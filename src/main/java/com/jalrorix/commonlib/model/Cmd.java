package com.jalrorix.commonlib.model;

/**
 * A command a web page sends to the app (handed to CommonListener).
 */
public class Cmd {
}
