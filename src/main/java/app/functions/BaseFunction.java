package app.functions;

/** The common type of the app's callback interfaces. */
public interface BaseFunction { }
