/*
 * Declares a marker interface that extends BaseFunction and adds no methods.
 */
package app.callbacks;

import app.functions.BaseFunction;

public interface Tagged extends BaseFunction { }
