package app.source;

/**
 * One entry that an ItemSource loads.
 */
public class SourceItem {
}
