package webcache;

import android.content.Context;

import androidx.appcompat.widget.p_2;

public class UrlView extends p_2 implements UrlProvider {

  protected String url = null;

  public UrlView(Context context) {
    super(context);
  }

  @Override
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    if (url.length() > 0 ) this.url = url;
  }

}
