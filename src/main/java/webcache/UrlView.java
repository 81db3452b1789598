/*
 * Image button that carries a URL for UrlProvider consumers; url stays null until a non-empty
 * value is set.
 */
package webcache;

import android.content.Context;

import android.widget.ImageButton;

public class UrlView extends ImageButton implements UrlProvider {

  protected String url = null;

  public UrlView(Context context) {
    super(context);
  }

  @Override
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    // An empty string is ignored, so the previous URL stays.
    if (url.length() > 0 ) this.url = url;
  }

}
