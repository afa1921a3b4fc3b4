/*
 * Carries one image's url, used to load it, name its file and mark favorites.
 */
package elnobex.status.ssw.adapter;

public class ImageStatus {
    public String url;

    public ImageStatus(String url) {
        this.url = url;
    }
}
