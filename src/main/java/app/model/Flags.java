/*
 * A single static switch shared by all code; it starts false.
 */
package app.model;

public class Flags {
    public static boolean enabled = false;
}
