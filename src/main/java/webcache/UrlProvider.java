/*
 * Lets a view expose the URL it points to through getUrl.
 */
package webcache;

public interface UrlProvider {

  String getUrl();

}
