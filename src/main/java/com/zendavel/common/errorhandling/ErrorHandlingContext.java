package com.zendavel.common.errorhandling;

/**
 * The same error and cancel state as the login library's ErrorHandlingContext, under the name the
 * HTTP command helpers import.
 */
public class ErrorHandlingContext extends com.zendavel.login.controller.common.ErrorHandlingContext {
}
