/*
 * An empty class with no fields or methods, only the implicit default constructor.
 */
package app.model;

public class Placeholder {
}
