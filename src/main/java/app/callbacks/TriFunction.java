/*
 * Extends BaseFunction with one method taking three arguments.
 */
package app.callbacks;

import app.functions.BaseFunction;

public interface TriFunction extends BaseFunction {

    /**
     * Arguments and result are plain Object, so callers must cast.
     */
    Object apply(Object a, Object b, Object c);

}
