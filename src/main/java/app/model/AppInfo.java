/*
 * A data holder with only public fields. New instances have null strings and a zero timestamp.
 */
package app.model;

public class AppInfo {
    public String title;
    public String label;

    public String path;
    public String name;
    public String summary;
    public long timestamp;
    public String url;
    public String author;
}
