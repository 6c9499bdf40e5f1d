package errorlist;

/**
 * Stand-in for the ErrorList plug-in's error source, which no registry serves. The plug-in's
 * parser is handed one and reports nothing to it.
 */
public class DefaultErrorSource {
}
