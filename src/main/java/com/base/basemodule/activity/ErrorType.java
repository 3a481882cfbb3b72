package com.base.basemodule.activity;

/**
 * Kinds of error view a screen shows when a request fails.
 */
public enum ErrorType {
    ERROR_SOCEKT
}
