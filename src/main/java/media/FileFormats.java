/*
 * Declares an empty public class with no fields or methods.
 */
package media;

public class FileFormats {
}
